package personalization.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The response to create a profile.
 */
@Serializable
@SerialName("net.belteria.personalization.api.CreateProfile.Response")
public data class CreateProfileResponse(
    /**
     * The ID of the new profile.
     */
    public val id: Long
) {
    /**
     * Prints the short "Response" name instead of the generated "CreateProfileResponse(...)" form.
     */
    override fun toString(): String = "Response(id=$id)"
}
