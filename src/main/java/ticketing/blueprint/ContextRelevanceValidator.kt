/*
 * Overrides the empty-blueprint step of ProductListGenerator so the object holds
 * IsRelevantForContext only when the blueprint's configurable options set it to true.
 */
package ticketing.blueprint

import app.json.toJsonObject
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.jsonPrimitive
import ticketing.validator.TariffValidator

class ContextRelevanceValidator(tariffValidators: List<TariffValidator>) : ProductListGenerator(tariffValidators)
{
    override fun createEmptyBlueprint(blueprint: ParentProductBlueprint): JsonObject
    {
        val options = mutableMapOf<String, Any>()

        if(blueprint.configurableOptionsBlueprint?.containsKey("IsRelevantForContext") == true)
        {
            val value = blueprint.configurableOptionsBlueprint["IsRelevantForContext"]!!.jsonPrimitive.boolean

            // A false flag is left out, like a missing one, giving an empty object; a non-boolean
            // value makes boolean throw.
            if (value)
                options["IsRelevantForContext"] = true
        }

        return options.toJsonObject()
    }
}
