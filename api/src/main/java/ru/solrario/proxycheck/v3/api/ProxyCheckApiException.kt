package ru.solrario.proxycheck.v3.api

import org.jetbrains.annotations.ApiStatus
import ru.solrario.proxycheck.v3.api.model.response.RawResponse

/**
 * A failed API call.
 *
 * @property rawResponse the response received, or null when none was
 * @since 1.0.0
 */
@ApiStatus.AvailableSince("1.0.0")
public class ProxyCheckApiException(
  public val rawResponse: RawResponse?,
  message: String,
  cause: Throwable? = null,
) : RuntimeException(message, cause)
