/*
 * Holds the client's User-Agent value and decodes it from a map with one required string field,
 * httpUserAgent.
 */
package ru.solrario.proxycheck.v3.impl

import com.mojang.serialization.Codec
import ru.solrario.proxycheck.v3.api.util.VersionInfo
import ru.solrario.proxycheck.v3.api.util.buildMapCodec

/**
 * [VersionInfo] of [ProxyCheckApiImpl], read from its `version_info.json` resource.
 */
internal data class VersionInfoImpl(override val httpUserAgent: String) : VersionInfo {
    companion object {
        val CODEC: Codec<VersionInfoImpl> = buildMapCodec {
            // fieldOf fails the decode when the key is absent or not a string.
            group(Codec.STRING.fieldOf("httpUserAgent").forGetter(VersionInfoImpl::httpUserAgent))
                .apply(this, ::VersionInfoImpl)
        }
    }
}
