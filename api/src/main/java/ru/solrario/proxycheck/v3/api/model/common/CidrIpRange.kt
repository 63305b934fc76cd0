package ru.solrario.proxycheck.v3.api.model.common

import com.mojang.serialization.Codec
import com.mojang.serialization.DataResult
import java.net.InetAddress
import org.jetbrains.annotations.ApiStatus

/**
 * A range of IP addresses (IPv4 or IPv6) in CIDR notation, e.g. `1.1.1.0/24`.
 *
 * @since 1.0.0
 */
@ApiStatus.AvailableSince("1.0.0")
public data class CidrIpRange(
  val address: InetAddress,
  val prefixLength: Int,
) {
  override fun toString(): String = "${address.hostAddress}/$prefixLength"

  public companion object {
    /**
     * Reads a range from its CIDR string; anything else is a decode error.
     */
    @ApiStatus.Internal
    public val STRING_CODEC: Codec<CidrIpRange> = Codec.STRING.comapFlatMap(
      { value ->
        runCatching {
          val (address, prefixLength) = value.split('/').also { require(it.size == 2) }
          // ofLiteral never looks a name up, so only an address literal is accepted
          CidrIpRange(InetAddress.ofLiteral(address), prefixLength.toInt())
            .also { require(it.prefixLength in 0..it.address.address.size * 8) }
        }.fold({ DataResult.success(it) }, { DataResult.error { "Not a CIDR range: $value" } })
      },
      CidrIpRange::toString,
    )
  }
}
