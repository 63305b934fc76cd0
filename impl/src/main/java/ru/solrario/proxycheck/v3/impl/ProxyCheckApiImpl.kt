/*
 * Implements the ProxyCheck API client on top of Java's HttpClient. build turns a configuration
 * block into constructor values, and construction creates one shared HttpClient and loads version
 * info from a bundled JSON resource. checkAsync posts the addresses on that shared client and
 * returns a future of the decoded Response, and close shuts down the same client. Transport,
 * status, JSON-parsing and decoding failures are each turned into ProxyCheckApiException, with the
 * API key masked out of the URL in the message.
 */
package ru.solrario.proxycheck.v3.impl

import java.net.InetAddress
import java.net.ProxySelector
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.util.concurrent.CompletableFuture
import kotlin.time.Duration
import kotlin.time.toJavaDuration

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

import org.jetbrains.annotations.ApiStatus

import ru.solrario.proxycheck.v3.api.ProxyCheckApi
import ru.solrario.proxycheck.v3.api.ProxyCheckApiException
import ru.solrario.proxycheck.v3.api.model.request.RequestConfiguration
import ru.solrario.proxycheck.v3.api.model.response.RawResponse
import ru.solrario.proxycheck.v3.api.model.response.Response
import ru.solrario.proxycheck.v3.api.util.urlEncode
import ru.solrario.proxycheck.v3.api.util.VersionInfo
import ru.solrario.proxycheck.v3.api.util.codec.KJsonOps

/**
 * Implementation of the [ProxyCheckApi].
 *
 * Holds an internal HTTP client required to send requests to the ProxyCheck.io API.
 *
 * For API usage documentation, please refer to the documentation of the [ProxyCheckApi] interface.
 * @see [ProxyCheckApi]
 * @see [build]
 */
class ProxyCheckApiImpl private constructor(
    val apiKey: String?,
    val apiEndpoint: URI,

    val connectTimeout: Duration,
    val readTimeout: Duration,
    val shutdownTimeout: Duration,
    val proxySelector: ProxySelector,

    val apiVersion: String
) : ProxyCheckApi {

    /**
     * Holds information about the current ProxyCheck.io API implementation, loaded from the
     * `version_info.json` resource.
     *
     * [VersionInfo.httpUserAgent] is sent as the raw `User-Agent` HTTP header.
     */
    override val versionInfo: VersionInfo

    /**
     * build is the only way to create an instance because the constructor is private, so every
     * instance's values come from a ProxyCheckApiImplConfiguration after the caller's block has
     * run.
     */
    companion object {
        /**
         * Constructs a new instance of the [ProxyCheckApiImpl] class with a default configuration.
         * To override default options, please pass an [configure] argument.
         *
         * The [apiKey] parameter may be null, in which case no API key is sent with the requests.
         * For production usage, the [apiKey] argument containing a [ProxyCheck.io API key](https://proxycheck.io/api/)
         * is required.
         *
         * @param apiKey the [ProxyCheck.io API key](https://proxycheck.io/api/)
         * @param configure a callback of the type [ProxyCheckApiImplConfiguration].build {...}, where configuration options
         * might be overridden optionally
         * @return an instance of the [ProxyCheckApiImpl] class
         */
        @ApiStatus.AvailableSince("1.0.0")
        fun build(
            apiKey: String?,
            configure: ProxyCheckApiImplConfiguration.() -> Unit = {}
        ): ProxyCheckApiImpl =
            ProxyCheckApiImplConfiguration().apply(configure).let {
                // Each setting is read after configure has run, so options the block does not
                // override keep the configuration's defaults.
                ProxyCheckApiImpl(
                    apiKey, it.connection.apiEndpoint,
                    it.timeout.connectTimeout, it.timeout.readTimeout, it.timeout.shutdownTimeout,
                    it.connection.proxySelector,
                    it.unsupported.apiVersion
                )
            }
    }


    /**
     * Only the connect timeout and proxy are fixed here. The read timeout is applied per request
     * in checkAsync.
     */
    private val httpClient: HttpClient =
        HttpClient.newBuilder()
            .connectTimeout(connectTimeout.toJavaDuration())
            .proxy(proxySelector)
            .build()

    /**
     * Closes the active [HttpClient], forcing the shutdown if it does not terminate within [shutdownTimeout].
     */
    override fun close() {
        // shutdown stops new work first, then awaitTermination waits up to shutdownTimeout, and
        // shutdownNow runs only if that wait returns false.
        httpClient.shutdown()
        if (!httpClient.awaitTermination(shutdownTimeout.toJavaDuration()))
            httpClient.shutdownNow()
    }

    /**
     * Returns this URI as a string with [apiKey] occurrences replaced by `<redacted>`.
     */
    private fun URI.toMaskedString(): String {
        // Used only to build exception messages, so the key does not appear in error text.
        var maskedUri = toString()
        // When apiKey is null the string is returned unchanged. Every occurrence is replaced, not
        // just the first.
        apiKey?.let { maskedUri = maskedUri.replace(it, "<redacted>") }
        return maskedUri
    }

    init {
        // The name has no leading slash, so the resource is looked up relative to this class's
        // package. If it is missing, error throws IllegalStateException and construction fails.
        val text = javaClass.getResourceAsStream("version_info.json")?.use {
            it.bufferedReader(Charsets.UTF_8).readText()
        } ?: error("Unable to find version_info.json resource")

        // orThrow raises on a decode failure, which also aborts construction. first takes the
        // decoded value from the result.
        versionInfo = VersionInfoImpl.CODEC.decode(
            KJsonOps,
            Json.decodeFromString<JsonObject>(text)
        ).orThrow.first
    }

    override fun checkAsync(
        addresses: Sequence<InetAddress>,
        configure: RequestConfiguration.() -> Unit
    ): CompletableFuture<Response> {
        val ips =
            addresses.map(InetAddress::getHostAddress).joinToString(",").urlEncode()

        val httpPostData = "ips=$ips"

        // A fresh RequestConfiguration is created per call, so settings never carry over between
        // checks. The key and version are handed to toRaw rather than placed in the body.
        val params = RequestConfiguration().apply(configure).toRaw(apiKey, apiVersion)

        // An empty query becomes null, so the bare endpoint is used instead of one ending in a
        // lone "?".
        val queryString = params.toHttpQueryString().takeIf(String::isNotEmpty)
        val apiCallerUrl = if (queryString == null)
            apiEndpoint
        else
            apiEndpoint.resolve("?$queryString")

        val requestFuture = httpClient.sendAsync(
            HttpRequest.newBuilder(apiCallerUrl)
                .POST(
                    HttpRequest.BodyPublishers.ofString(
                        httpPostData
                    )
                )
                .timeout(readTimeout.toJavaDuration())
                .header("User-Agent", versionInfo.httpUserAgent)
                .header("Content-Type", "application/x-www-form-urlencoded")
                .build(),
            HttpResponse.BodyHandlers.ofString(Charsets.UTF_8)
        )

        // exceptionally comes before thenApply, so it wraps only failures of the send itself.
        // Exceptions thrown inside thenApply are not rewrapped by it, and when the send fails,
        // thenApply is skipped.
        return requestFuture.exceptionally {
            // Wraps transport failures into a ProxyCheckApiException
            throw ProxyCheckApiException(
                null,
                "Failed to fetch: ${apiCallerUrl.toMaskedString()}",
                cause = it
            )
        }.thenApply { httpResponse ->
            val rawResponse = RawResponse(httpResponse.statusCode(), httpResponse.body())

            // Status 400 falls through like a 2xx, so its body goes on to JSON parsing and
            // Response decoding. For example, 404 or 500 throws here with the raw response
            // attached.
            when (rawResponse.statusCode) {
                // Any 2xx status code as well as 400 is accepted
                in 200..299, 400 -> {
                    /* no-op */
                }

                else -> throw ProxyCheckApiException(
                    rawResponse,
                    "Received a non-2xx status code (${rawResponse.statusCode}): ${apiCallerUrl.toMaskedString()}"
                )
            }

            val responseJson = try {
                // The body must be a JSON object. A JSON array or non-JSON text fails here.
                Json.decodeFromString<JsonObject>(rawResponse.responseBody)
            } catch (e: Exception) {
                throw ProxyCheckApiException(
                    rawResponse,
                    "Failed to parse response body as a JSON object (status code ${rawResponse.statusCode}): ${apiCallerUrl.toMaskedString()}",
                    cause = e
                )
            }

            try {
                // Structural mismatches with Response.CODEC surface through orThrow and are
                // rewrapped below with the same raw response.
                Response.CODEC.decode(KJsonOps, responseJson).orThrow.first
            } catch (e: Exception) {
                throw ProxyCheckApiException(
                    rawResponse,
                    "Failed to decode response: ${apiCallerUrl.toMaskedString()}",
                    cause = e
                )
            }
        }
    }
}
