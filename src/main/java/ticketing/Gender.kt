package ticketing

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A passenger's gender. */
@Serializable
@SerialName("net.belteria.ticketing.Gender")
enum class Gender { MALE, FEMALE, DIVERSE;

    companion object {
        /** The gender of a shop value: "m"/"male", "f"/"female", "x"/"diverse"; null for any other. */
        fun fromValue(value: String?): Gender? = when (value?.lowercase()) {
            "m", "male" -> MALE
            "f", "female" -> FEMALE
            "x", "diverse" -> DIVERSE
            else -> null
        }
    }
}
