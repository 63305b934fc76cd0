/*
 * Checks the query string that toRaw and toHttpQueryString produce.
 */
package ru.solrario.proxycheck.v3.api.model

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import ru.solrario.proxycheck.v3.api.model.request.RequestConfiguration

class RequestConfigurationTest {
  @Test
  fun `the query string holds the key, the version and the options set, URL-encoded`() {
    val configuration = RequestConfiguration().apply {
      tag = "sign up & log in"
      days = 7
    }
    // The order follows toRaw's list, and URLEncoder turns / into %2F, spaces into + and & into
    // %26; below, a null key and unset options leave only ver.
    assertEquals("key=a%2Fb&ver=20-November-2025&tag=sign+up+%26+log+in&days=7", configuration.toRaw("a/b", "20-November-2025").toHttpQueryString())
    assertEquals("ver=1", RequestConfiguration().toRaw(null, "1").toHttpQueryString())
  }
}
