package ru.solrario.proxycheck.v3.api.model.response

import com.mojang.serialization.Codec
import com.mojang.serialization.DataResult
import com.mojang.serialization.DynamicOps
import com.mojang.serialization.MapCodec
import com.mojang.serialization.MapLike
import java.net.InetAddress
import java.util.Optional
import kotlin.jvm.optionals.getOrNull
import org.jetbrains.annotations.ApiStatus
import ru.solrario.proxycheck.v3.api.util.buildMapCodec
import ru.solrario.proxycheck.v3.api.util.codec.Codecs
import ru.solrario.proxycheck.v3.api.util.component1
import ru.solrario.proxycheck.v3.api.util.component2

/**
 * A decoded API response.
 *
 * @property status `ok`, `warning`, `denied` or `error`
 * @property message set when the API explains the status
 * @property networks the network of each address checked
 * @since 1.0.0
 */
@ApiStatus.AvailableSince("1.0.0")
public data class Response(
  val status: String,
  val message: String?,
  val networks: Map<InetAddress, Network>,
) {
  public constructor(
    status: String,
    message: Optional<String>,
    networks: Map<InetAddress, Network>,
  ) : this(status, message.getOrNull(), networks)

  public companion object {
    private val NETWORK: MapCodec<Network> = Network.CODEC.fieldOf("network")

    /**
     * Reads the result of every top-level key that is an IP address; the others, such as
     * `status` or `query_time`, are not results.
     */
    private val NETWORKS = object : MapCodec<Map<InetAddress, Network>>() {
      override fun <T> decode(ops: DynamicOps<T>, input: MapLike<T>): DataResult<Map<InetAddress, Network>> =
        input.entries().toList().fold(DataResult.success(mapOf())) { networks, (key, value) ->
          val address = runCatching { InetAddress.ofLiteral(ops.getStringValue(key).orThrow) }.getOrNull()
            ?: return@fold networks
          networks.apply2stable(
            { map, network -> map + (address to network) },
            ops.getMap(value).flatMap { NETWORK.decode(ops, it) },
          )
        }
    }

    @ApiStatus.Internal
    public val CODEC: Codec<Response> = buildMapCodec {
      group(
        Codec.STRING.fieldOf("status").forGetter(Response::status),
        Codecs.forNullableGetter(Codec.STRING.optionalFieldOf("message"), Response::message),
        NETWORKS.forGetter(Response::networks),
      ).apply(this, ::Response)
    }
  }
}
