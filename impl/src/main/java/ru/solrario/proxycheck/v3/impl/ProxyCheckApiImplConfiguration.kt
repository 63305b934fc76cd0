/*
 * Groups client settings into three nested mutable data classes: connection target, timeouts and
 * the targeted API version, each built with its defaults unless passed in. The three member
 * functions let a caller edit one group with a receiver lambda in Kotlin DSL style. They change
 * the nested object already held rather than replacing it. Every field is a var, and a data class
 * copy() is shallow, so a copy of this configuration shares its nested objects with the original
 * until one of them is reassigned.
 */
package ru.solrario.proxycheck.v3.impl

import java.net.ProxySelector
import java.net.URI
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import org.jetbrains.annotations.ApiStatus

/**
 * Configuration of [ProxyCheckApiImpl] class.
 *
 * @since 1.0.0
 * @see ProxyCheckApiImpl
 */
@ApiStatus.AvailableSince("1.0.0")
public data class ProxyCheckApiImplConfiguration(
    var connection: ConnectionConfiguration = ConnectionConfiguration(),
    var timeout: TimeoutConfiguration = TimeoutConfiguration(),
    var unsupported: UnsupportedConfiguration = UnsupportedConfiguration()
) {
    /**
     * Configures connection data.
     *
     * @since 1.0.0
     */
    @ApiStatus.AvailableSince("1.0.0")
    public data class ConnectionConfiguration(
        /**
         * ProxyCheck API endpoint to make API requests.
         *
         * @since 1.0.0
         */
        @ApiStatus.AvailableSince("1.0.0")
        var apiEndpoint: URI = URI.create("https://proxycheck.io/v3/"),

        /**
         * Proxy to make requests to ProxyCheck endpoint.
         *
         * @since 1.0.0
         */
        @ApiStatus.AvailableSince("1.0.0")
        var proxySelector: ProxySelector = ProxySelector.getDefault()
    )

    /**
     * Configures various types of timeout.
     *
     * @since 1.0.0
     */
    @ApiStatus.AvailableSince("1.0.0")
    public data class TimeoutConfiguration(
        /**
         * Maximum amount of time to wait for connection.
         *
         * @since 1.0.0
         */
        @ApiStatus.AvailableSince("1.0.0")
        var connectTimeout: Duration = 10.toDuration(DurationUnit.SECONDS),

        /**
         * Maximum amount of time to wait for requested data.
         *
         * @since 1.0.0
         */
        @ApiStatus.AvailableSince("1.0.0")
        var readTimeout: Duration = 10.toDuration(DurationUnit.SECONDS),

        /**
         * Maximum amount of time to wait on shutdown.
         *
         * @since 1.0.0
         */
        @ApiStatus.AvailableSince("1.0.0")
        var shutdownTimeout: Duration = 1.toDuration(DurationUnit.MINUTES)
    )

    /**
     * Configures the targeted API version.
     *
     * @since 1.0.0
     */
    @ApiStatus.AvailableSince("1.0.0")
    public data class UnsupportedConfiguration(
        /**
         * Targeted API version, e.g. `20-November-2025`.
         *
         * @since 1.0.0
         */
        @ApiStatus.AvailableSince("1.0.0")
        var apiVersion: String = "20-November-2025"
    )

    /**
     * Allows modifying [connection].
     *
     * @since 1.0.0
     */
    @ApiStatus.AvailableSince("1.0.0")
    public fun connection(configure: ConnectionConfiguration.() -> Unit) {
        /*
         * apply runs configure with the held ConnectionConfiguration as receiver, and its return
         * value is dropped, so the only effect is in-place mutation; e.g.
         * connection { apiEndpoint = URI.create(...) } changes only the endpoint and keeps the
         * proxySelector taken at construction.
         */
        connection.apply(configure)
    }

    /**
     * Allows modifying [timeout].
     *
     * @since 1.0.0
     */
    @ApiStatus.AvailableSince("1.0.0")
    public fun timeout(block: TimeoutConfiguration.() -> Unit) {
        // Same in-place pattern; e.g. timeout { readTimeout = 30.toDuration(DurationUnit.SECONDS) }
        // leaves connectTimeout at 10 seconds and shutdownTimeout at one minute.
        timeout.apply(block)
    }

    /**
     * Allows modifying [unsupported].
     *
     * @since 1.0.0
     */
    @ApiStatus.AvailableSince("1.0.0")
    public fun unsupported(block: UnsupportedConfiguration.() -> Unit) {
        // Because the held instance is mutated, any copy sharing it sees the new apiVersion too;
        // assigning a fresh UnsupportedConfiguration to unsupported instead would detach it.
        unsupported.apply(block)
    }
}
