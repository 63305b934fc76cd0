package ru.solrario.proxycheck.v3.api.model.response

import org.jetbrains.annotations.ApiStatus

/**
 * An HTTP response as received, before decoding.
 *
 * @since 1.0.0
 */
@ApiStatus.AvailableSince("1.0.0")
public data class RawResponse(
  val statusCode: Int,
  val responseBody: String,
)
