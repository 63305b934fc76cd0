/*
 * Example: checks the addresses given as arguments and prints the decoded Response. The endpoint
 * and key are settings from the environment: PROXYCHECK_ENDPOINT (e.g. the stand-in's, see README;
 * unset, the library's default) and PROXYCHECK_KEY (unset, no key is sent).
 */
package ru.solrario.proxycheck.v3.example

import java.net.InetAddress
import java.net.URI
import ru.solrario.proxycheck.v3.impl.ProxyCheckApiImpl

fun main(args: Array<String>) {
    ProxyCheckApiImpl.build(System.getenv("PROXYCHECK_KEY")) {
        connection { System.getenv("PROXYCHECK_ENDPOINT")?.let { apiEndpoint = URI.create(it) } }
    }.use { api ->
        println(api.checkAsync(args.asSequence().map(InetAddress::getByName)).get())
    }
}
