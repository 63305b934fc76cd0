/*
 * Holds the network details of a lookup response and converts them to and from a keyed record
 * through a codec. Only the type is required, and each other field is null when absent. The
 * Optional-based constructor matches what the codec's optional fields decode into.
 */
package ru.solrario.proxycheck.v3.api.model.response

import com.mojang.serialization.Codec
import java.util.Optional
import kotlin.jvm.optionals.getOrNull
import org.jetbrains.annotations.ApiStatus
import ru.solrario.proxycheck.v3.api.model.common.CidrIpRange
import ru.solrario.proxycheck.v3.api.util.buildMapCodec
import ru.solrario.proxycheck.v3.api.util.codec.Codecs

@ApiStatus.AvailableSince("1.0.0")
public data class Network(
  val asn: Int?,
  val range: CidrIpRange?,
  val hostName: String?,
  val provider: String?,
  val organisation: String?,
  val type: String,
) {
  /**
   * Turns each empty Optional into null, so the codec can call this constructor directly when it
   * decodes.
   */
  public constructor(
    asn: Optional<Int>,
    range: Optional<CidrIpRange>,
    hostName: Optional<String>,
    provider: Optional<String>,
    organisation: Optional<String>,
    type: String,
  ) : this(
    asn.getOrNull(),
    range.getOrNull(),
    hostName.getOrNull(),
    provider.getOrNull(),
    organisation.getOrNull(),
    type,
  )

  internal companion object {
    @ApiStatus.Internal
    public val CODEC: Codec<Network> = buildMapCodec {
      // The "asn" value is decoded through an ASN string codec rather than as a plain number, and
      // a missing "type" makes decoding fail.
      group(
        Codecs.forNullableGetter(Codecs.ASN_STRING.optionalFieldOf("asn"), Network::asn),
        Codecs.forNullableGetter(CidrIpRange.STRING_CODEC.optionalFieldOf("range"), Network::range),
        Codecs.forNullableGetter(Codec.STRING.optionalFieldOf("hostname"), Network::hostName),
        Codecs.forNullableGetter(Codec.STRING.optionalFieldOf("provider"), Network::provider),
        Codecs.forNullableGetter(Codec.STRING.optionalFieldOf("organisation"), Network::organisation),
        Codec.STRING.fieldOf("type").forGetter(Network::type),
      ).apply(this, ::Network)
    }
  }
}
