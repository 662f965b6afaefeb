package ticketing

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonClassDiscriminator

/**
 * The root of every product option. Each option class is one variant of it; in JSON a variant is
 * told apart by its serial name, so lists of options decode back to their own classes. The serial name
 * goes under "optionClass", as an option's own properties may take the name "type".
 */
@OptIn(ExperimentalSerializationApi::class)
@JsonClassDiscriminator("optionClass")
@Serializable
sealed interface ProductOption {
    val optionKey: String
    val optionSubType: String
    val isFixed: Boolean
    val isVisible: Boolean
    val isOptional: Boolean
    var isEnabled: Boolean
    val initialData: Any?
    val actualData: Any?

    /** The chosen value; options that keep it under another name override this. */
    val data: Any?
        get() = actualData

    /** Sets the chosen value; a value of another type than the option holds throws ClassCastException. */
    fun setActualData(value: Any?)

    /** Key and sub type: two options with the same description stand for the same choice. */
    val description: String
        get() = optionKey + optionSubType

    /** Whether the chosen value meets the option's requirements (defaults not applied). */
    fun toOptionState(): ProductOptionValidationResult = checkRequirements()
}
