/*
 * Decodes JSON bodies through Response.CODEC with KJsonOps, and checks which top-level keys become
 * results, how an optional message is kept, and that ASN and CIDR strings are read strictly.
 */
package ru.solrario.proxycheck.v3.api.model

import java.net.InetAddress
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import ru.solrario.proxycheck.v3.api.model.common.CidrIpRange
import ru.solrario.proxycheck.v3.api.model.response.Network
import ru.solrario.proxycheck.v3.api.model.response.Response
import ru.solrario.proxycheck.v3.api.util.codec.Codecs
import ru.solrario.proxycheck.v3.api.util.codec.KJsonOps

class CodecTest {
  /**
   * Returns a DataResult of a pair, so callers take .orThrow.first; orThrow throws when decoding
   * failed.
   */
  private fun decode(json: String) = Response.CODEC.decode(KJsonOps, Json.parseToJsonElement(json))

  @Test
  fun `a v3 body decodes into the network of each address`() {
    // status and query_time are not address literals, so NETWORKS skips them and only the two
    // addresses become keys.
    val response = decode(
      """{"status":"ok","1.1.1.1":{"network":{"asn":"AS13335","range":"1.1.1.0/24","hostname":"one.one.one.one",
        "provider":"Cloudflare","organisation":"APNIC","type":"Hosting"}},
        "2001:db8::1":{"network":{"type":"Business"}},"query_time":3}""",
    ).orThrow.first
    // The cast null as String? selects the primary constructor, since a bare null also fits the
    // Optional overload.
    assertEquals(
      Response(
        "ok", null as String?,
        mapOf(
          InetAddress.ofLiteral("1.1.1.1") to Network(
            13335, CidrIpRange(InetAddress.ofLiteral("1.1.1.0"), 24), "one.one.one.one", "Cloudflare", "APNIC", "Hosting",
          ),
          InetAddress.ofLiteral("2001:db8::1") to Network(null, null, null, null, null, "Business"),
        ),
      ),
      response,
    )
  }

  @Test
  fun `an error body keeps its message`() {
    assertEquals(Response("error", "No key", mapOf()), decode("""{"status":"error","message":"No key"}""").orThrow.first)
  }

  @Test
  fun `a network without type or with a bad field fails to decode`() {
    // An error for one address fails the whole decode, because NETWORKS joins results with
    // apply2stable; below, 13335 lacks the AS prefix that ASN_STRING needs.
    assertTrue(decode("""{"status":"ok","1.1.1.1":{"network":{"asn":"AS13335"}}}""").isError)
    assertTrue(decode("""{"status":"ok","1.1.1.1":{"network":{"asn":"13335","type":"Hosting"}}}""").isError)
  }

  @Test
  fun `field codecs read only their own strings`() {
    fun <A> read(codec: com.mojang.serialization.Codec<A>, value: String): A? =
      codec.decode(KJsonOps, JsonPrimitive(value) as JsonElement).result().map { it.first }.orElse(null)
    assertEquals(64496, read(Codecs.ASN_STRING, "AS64496"))
    // matchEntire and the case-sensitive AS prefix reject a bare number, no digits, a letter, a
    // trailing space and lowercase.
    listOf("13335", "AS", "ASx1", "AS1 ", "as1").forEach { assertEquals(null, read(Codecs.ASN_STRING, it), it) }
    assertEquals(CidrIpRange(InetAddress.ofLiteral("2001:db8::"), 32), read(CidrIpRange.STRING_CODEC, "2001:db8::/32"))
    // Rejected in turn: no slash, a prefix past 4*8=32 bits, a non-numeric prefix, a host name
    // that ofLiteral will not look up, and three parts.
    listOf("1.1.1.0", "1.1.1.0/33", "1.1.1.0/x", "example.com/24", "1.1.1.0/24/1").forEach {
      assertEquals(null, read(CidrIpRange.STRING_CODEC, it), it)
    }
  }
}
