package ru.solrario.proxycheck.v3.api

import java.net.InetAddress
import java.util.concurrent.CompletableFuture
import org.jetbrains.annotations.ApiStatus
import ru.solrario.proxycheck.v3.api.model.request.RequestConfiguration
import ru.solrario.proxycheck.v3.api.model.response.Response
import ru.solrario.proxycheck.v3.api.util.VersionInfo

/**
 * Client of the [ProxyCheck.io API](https://proxycheck.io/api/), version 3.
 *
 * A client holds resources until it is closed.
 *
 * @since 1.0.0
 */
@ApiStatus.AvailableSince("1.0.0")
public interface ProxyCheckApi : AutoCloseable {
  /**
   * Information about this implementation.
   *
   * @since 1.0.0
   */
  @get:ApiStatus.AvailableSince("1.0.0")
  public val versionInfo: VersionInfo

  /**
   * Checks [addresses] in one request.
   *
   * @param configure sets the options of this request only
   * @return a future of the decoded [Response]; it fails with [ProxyCheckApiException] when the
   * request cannot be made, the status is neither 2xx nor 400, or the body cannot be decoded
   * @since 1.0.0
   */
  @ApiStatus.AvailableSince("1.0.0")
  public fun checkAsync(
    addresses: Sequence<InetAddress>,
    configure: RequestConfiguration.() -> Unit = {},
  ): CompletableFuture<Response>

  /**
   * Releases the resources of this client.
   *
   * @since 1.0.0
   */
  @ApiStatus.AvailableSince("1.0.0")
  override fun close()
}
