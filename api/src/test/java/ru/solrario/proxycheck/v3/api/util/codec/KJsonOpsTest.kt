/*
 * Checks KJsonOps on kotlinx JSON trees: converting a tree into itself, merges onto values of the
 * wrong kind, maps with non-string keys, and errors added to its list builder.
 */
package ru.solrario.proxycheck.v3.api.util.codec

import com.mojang.datafixers.util.Pair
import com.mojang.serialization.DataResult
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class KJsonOpsTest {
  private val one = JsonPrimitive(1)

  @Test
  fun `convertTo keeps quoted values strings and narrows numbers`() {
    val input = buildJsonObject {
      put("n", "5")
      put("b", "true")
      put("big", 5000000000)
      put("list", JsonArray(listOf(JsonPrimitive(true), JsonPrimitive(1.5))))
    }
    // The expected result is the input itself, so the quoted 5 and true must stay strings, and
    // 5000000000, beyond Int range, must keep its value.
    assertEquals(input, KJsonOps.convertTo(KJsonOps, input))
    assertTrue((KJsonOps.convertTo(KJsonOps, JsonPrimitive("5")) as JsonPrimitive).isString)
  }

  @Test
  fun `merges onto a non-list or non-map are errors carrying the input`() {
    listOf(
      KJsonOps.mergeToList(one, one),
      KJsonOps.mergeToList(one, listOf(one)),
      KJsonOps.mergeToMap(one, JsonPrimitive("k"), one),
    ).forEach {
      assertTrue(it.isError)
      // Each failed merge keeps its first argument as the partial result.
      assertEquals(one, it.resultOrPartial().get())
    }
    assertEquals(JsonArray(listOf(one)), KJsonOps.mergeToList(KJsonOps.empty(), one).orThrow)
  }

  @Test
  fun `non-string keys are skipped and reported`() {
    val values = KJsonOps.getMap(buildJsonObject { put("a", 1) }).orThrow
    // Delegates to values but appends an entry whose key is the number 1.
    val withNumberKey = object : com.mojang.serialization.MapLike<JsonElement> by values {
      override fun entries() = java.util.stream.Stream.concat(values.entries(), java.util.stream.Stream.of(Pair.of<JsonElement, JsonElement>(one, one)))
    }
    val merged = KJsonOps.mergeToMap(buildJsonObject { put("b", 2) }, withNumberKey)
    // The string keys still merge, after the existing b, while the result is an error whose
    // message names the skipped key.
    assertEquals(buildJsonObject { put("b", 2); put("a", 1) }, merged.resultOrPartial().get())
    assertTrue(assertThrows<IllegalStateException> { merged.orThrow }.message!!.contains("[1]"))
    assertTrue(KJsonOps.mergeToMap(JsonObject(mapOf()), one, one).isError)
  }

  @Test
  fun `an error added to the list builder makes its build an error`() {
    val builder = KJsonOps.listBuilder().add(one).add(DataResult.error { "bad element" })
    assertTrue(builder.build(KJsonOps.empty()).isError)
    // The first build leaves the builder empty and without error, so adding one more element
    // builds a one-element array.
    assertEquals(JsonArray(listOf(one)), builder.add(one).build(KJsonOps.empty()).orThrow)
  }
}
