package ru.solrario.proxycheck.v3.api.model.request

import org.jetbrains.annotations.ApiStatus
import ru.solrario.proxycheck.v3.api.util.urlEncode

/**
 * Options of one request; an option left null is not sent.
 *
 * @since 1.0.0
 */
@ApiStatus.AvailableSince("1.0.0")
public class RequestConfiguration {
  /**
   * A tag that the API stores with this query.
   *
   * @since 1.0.0
   */
  @ApiStatus.AvailableSince("1.0.0")
  public var tag: String? = null

  /**
   * How many days back the API looks at the addresses' history.
   *
   * @since 1.0.0
   */
  @ApiStatus.AvailableSince("1.0.0")
  public var days: Int? = null

  /**
   * The query parameters of a request with these options, [apiKey] (when not null) and [apiVersion].
   */
  @ApiStatus.Internal
  public fun toRaw(apiKey: String?, apiVersion: String): RawRequestConfiguration =
    RawRequestConfiguration(
      listOfNotNull(
        apiKey?.let { "key" to it },
        "ver" to apiVersion,
        tag?.let { "tag" to it },
        days?.let { "days" to it.toString() },
      ).toMap(),
    )
}

/**
 * The query parameters of a request, in the order they are sent.
 */
@ApiStatus.Internal
public data class RawRequestConfiguration(val parameters: Map<String, String>) {
  /**
   * The URL-encoded query string, without the leading `?`.
   */
  public fun toHttpQueryString(): String =
    parameters.entries.joinToString("&") { (name, value) -> "${name.urlEncode()}=${value.urlEncode()}" }
}
