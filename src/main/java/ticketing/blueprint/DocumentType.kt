/*
 * Describes a document type read from JSON with capitalized keys: only Type is required, and it
 * goes through a custom serializer that turns a string into a UserType.
 */
package ticketing.blueprint

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

@Serializable
data class DocumentType (
	@SerialName("FederatedActivation")
	val federatedActivation: String? = null,
	@SerialName("Type")
	val type: UserType,
	@SerialName("AnnotationValue")
	val annotationValue: String? = null
)
{
	/**
	 * The companion is the serializer, so entries travel as plain name strings: "student" decodes
	 * to Student, and Student encodes back as "Student".
	 */
	@Serializable(with = UserType.Companion::class)
	enum class UserType {
		Unknown,
		Student,
		Trainee,
		Volunteer,
		Social,
		Job;

		companion object : KSerializer<UserType> {
			override val descriptor: SerialDescriptor
				get() = String.serializer().descriptor

			override fun deserialize(decoder: Decoder): UserType {
				val string = decoder.decodeString()
				// Names match case-insensitively; unrecognized values become Unknown
				return entries.firstOrNull { it.name.equals(string, ignoreCase = true) } ?: Unknown
			}

			override fun serialize(encoder: Encoder, value: UserType) = encoder.encodeString(value.name)
		}
	}
}
