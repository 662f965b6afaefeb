package push.data

import codec.ReferenceEncoder
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Required
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import app.device.JsonProvider

/**
 * Object with information about a profile.
 *
 * @param id          Optional id for this profile.
 * @param type        Message channel type
 * @param reference   The reference for the profile
 * @param active      True, if the profile is enabled
 * @param genericMessages True, if the profile supports generic messages
 */
@Serializable
@SerialName("net.belteria.push.data.Profile")
data class Profile(
    @SerialName("ID") val id: String? = null,
    @Required @SerialName("Type") val type: ProfileType = ProfileType.FIREBASE,
    @SerialName("Reference") val reference: String,
    @SerialName("Active") val active: Boolean,
    @SerialName("GenericMessages") val genericMessages: Boolean
) {

    /**
     * Encoded string representation of the reference.
     */
    val referenceCode: String
        get() = ReferenceEncoder.encode(reference)

    /**
     * Profile type, serialized as its ordinal.
     */
    @Serializable(with = ProfileType.Companion::class)
    @Suppress("unused")
    enum class ProfileType {
        // Ordinals are the wire values (UNSPECIFIED = 0, FIREBASE = 1, APNS = 2), so reordering or
        // inserting entries changes them.
        UNSPECIFIED,
        FIREBASE,
        APNS,
        WNS,
        EMAIL,
        SMS,
        WEB,
        RESTCLIENT;

        // Encodes the enum as a plain int rather than its name; for example, WNS becomes 3.
        companion object : KSerializer<ProfileType> {

            override val descriptor: SerialDescriptor
                get() = PrimitiveSerialDescriptor("net.belteria.push.Profile.Type", PrimitiveKind.INT)

            override fun serialize(encoder: Encoder, value: ProfileType) {
                encoder.encodeInt(value.ordinal)
            }

            override fun deserialize(decoder: Decoder): ProfileType {
                val ordinal = decoder.decodeInt()
                // An int that matches no ordinal, such as 8 or -1, makes first() throw
                // NoSuchElementException, so decoding fails.
                return values().first { it.ordinal == ordinal }
            }
        }
    }

    fun toJson(): String {
        return JsonProvider.json.encodeToString(serializer(), this)
    }
}
