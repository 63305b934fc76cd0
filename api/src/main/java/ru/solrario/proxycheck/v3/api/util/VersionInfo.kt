package ru.solrario.proxycheck.v3.api.util

import org.jetbrains.annotations.ApiStatus

/**
 * Information about an API implementation.
 *
 * @since 1.0.0
 */
@ApiStatus.AvailableSince("1.0.0")
public interface VersionInfo {
  /**
   * Sent as the `User-Agent` HTTP header.
   *
   * @since 1.0.0
   */
  @get:ApiStatus.AvailableSince("1.0.0")
  public val httpUserAgent: String
}
