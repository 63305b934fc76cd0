/*
 * Runs clients from ProxyCheckApiImpl.build against two local servers: a separate Java process run
 * from a source file, and an in-process JDK HttpServer with fixed bodies. The tests cover the
 * version info, decoding of addresses with and without a known network, a 400 answer decoded as an
 * error response, and each way a check can end in ProxyCheckApiException.
 */
package ru.solrario.proxycheck.v3.impl

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.URI
import java.nio.file.Path
import java.util.concurrent.ExecutionException
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import org.junit.jupiter.api.assertThrows
import ru.solrario.proxycheck.v3.api.ProxyCheckApiException
import ru.solrario.proxycheck.v3.api.model.common.CidrIpRange
import ru.solrario.proxycheck.v3.api.model.response.Network

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class ProxyCheckApiImplTest {
    private val key = "secret-key"

    /** The web API stand-in, started as its README command does, on a free port. */
    private val standIn = ProcessBuilder(
        Path.of(System.getProperty("java.home"), "bin", "java").toString(), "stubs/webapi/ProxyCheckStandIn.java", "0",
    ).redirectErrorStream(true).start()
    /**
     * The port argument 0 lets the process pick a port, and its first output line is read as the
     * endpoint; with stderr merged, an error line would be read first instead.
     */
    private val standInEndpoint = URI.create(standIn.inputReader().readLine())

    /** Answers /array/ with a JSON array and /undecodable/ with an object that Response.CODEC rejects. */
    private val badServer = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        // Length 0 makes the JDK server send the body chunked, so no length is needed up front.
        mapOf("/array/" to "[1]", "/undecodable/" to """{"status":"ok","192.0.2.1":{"network":{}}}""").forEach { (path, body) ->
            createContext(path) { it.sendResponseHeaders(200, 0); it.responseBody.use { out -> out.write(body.toByteArray()) } }
        }
        start()
    }

    @AfterAll
    fun stop() {
        standIn.destroy()
        badServer.stop(0)
    }

    private fun client(endpoint: URI) = ProxyCheckApiImpl.build(key) { connection { apiEndpoint = endpoint } }

    /**
     * get wraps the failure in ExecutionException; a cause of any other type fails the cast.
     */
    private fun failure(endpoint: URI): ProxyCheckApiException = client(endpoint).use { api ->
        assertThrows<ExecutionException> { api.checkAsync(sequenceOf(InetAddress.ofLiteral("192.0.2.1"))).get() }.cause as ProxyCheckApiException
    }

    @Test
    fun `a built client has its version info from the resource`() {
        client(standInEndpoint).use { assertEquals("ru.solrario.proxycheck.v3/1.0.0", it.versionInfo.httpUserAgent) }
    }

    @Test
    fun `checkAsync decodes the networks of the addresses checked`() {
        val inTable = InetAddress.ofLiteral("203.0.113.9")
        val notInTable = InetAddress.ofLiteral("192.0.2.7")
        val response = client(standInEndpoint).use { it.checkAsync(sequenceOf(inTable, notInTable)) { tag = "test" }.get() }
        assertEquals("ok", response.status)
        assertEquals(
            mapOf(
                inTable to Network(
                    64496, CidrIpRange(InetAddress.ofLiteral("203.0.113.0"), 24),
                    "host.example.net", "Example Hosting", "Example Hosting Ltd", "Hosting",
                ),
                notInTable to Network(null, null, null, null, null, "Unknown"),
            ),
            response.networks,
        )
    }

    @Test
    fun `a 400 answer is decoded into an error response`() {
        // With no addresses, the test expects the server to answer 400, which checkAsync decodes
        // instead of failing.
        val response = client(standInEndpoint).use { it.checkAsync(emptySequence()).get() }
        assertEquals("error", response.status)
        assertNotNull(response.message)
    }

    @Test
    fun `failures end the future in ProxyCheckApiException`() {
        // The absolute path replaces the endpoint's; 404 is neither 2xx nor 400, and the message
        // must show the key redacted.
        val notServed = failure(standInEndpoint.resolve("/nothing/"))
        assertEquals(404, notServed.rawResponse?.statusCode)
        assertTrue(notServed.message!!.contains("key=<redacted>"))
        assertFalse(notServed.message!!.contains(key))

        val baseUri = URI.create("http://${InetAddress.getLoopbackAddress().hostAddress}:${badServer.address.port}")
        // Neither body decodes into a Response, yet the exception keeps the body and status
        // received.
        assertEquals("[1]", failure(baseUri.resolve("/array/")).rawResponse?.responseBody)
        assertEquals(200, failure(baseUri.resolve("/undecodable/")).rawResponse?.statusCode)

        // Binding a free port and closing it leaves a port that likely has no listener, so the
        // connection is refused, no response exists, and the cause holds the connection error.
        val closedPort = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
        val refused = failure(URI.create("http://${InetAddress.getLoopbackAddress().hostAddress}:$closedPort/v3/"))
        assertNull(refused.rawResponse)
        assertNotNull(refused.cause)
    }
}
