package ticketing

import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonBuilder
import kotlinx.serialization.json.JsonNamingStrategy

private object JsonCapitalizedConfig : Function1<JsonBuilder, Unit> {

    override operator fun invoke(jsonBuilder: JsonBuilder) = with(jsonBuilder) {
        ignoreUnknownKeys = true
        isLenient = true
        coerceInputValues = true
        encodeDefaults = true
        allowStructuredMapKeys = true
        namingStrategy = JsonNamingStrategy { descriptor, index, serialName ->
            capitalizeSerialName(descriptor, index, serialName)
        }
    }

    /**
     * If the class is annotated with [UpperCaseApi], the first character
     * of the serial name is upper-cased.
     */
    private fun capitalizeSerialName(descriptor: SerialDescriptor, index: Int, serialName: String): String {
        // The annotation is looked up on the enclosing class descriptor, so it renames every
        // property of that class; an empty name is returned unchanged.
        return if (descriptor.annotations.any { it is UpperCaseApi } && serialName.isNotEmpty())
            // Only the first character changes, e.g. "eTag" becomes "ETag".
            serialName[0].uppercaseChar() + serialName.substring(1)
        else
            serialName
    }
}

private object JsonLenientConfig : Function1<JsonBuilder, Unit> {

    override operator fun invoke(jsonBuilder: JsonBuilder) = with(jsonBuilder) {
        useArrayPolymorphism = true
        ignoreUnknownKeys = true
        isLenient = true
        coerceInputValues = true
        encodeDefaults = true
    }
}

object JsonConfigs {
    /**
     * Each config starts from the default Json, so settings not made here keep their defaults.
     */
    val lenientJson: Json = Json(builderAction = JsonLenientConfig)

    /**
     * Json that upper-cases the first letter of serial names in classes
     * annotated with [UpperCaseApi], e.g. `validTo` becomes `ValidTo`.
     */
    val capitalizedJson: Json = Json(builderAction = JsonCapitalizedConfig)
}
