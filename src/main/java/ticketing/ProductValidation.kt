/*
 * Validates a product's options in three passes: configurable options, then required options, then
 * optional ones. Each pass stops at the first invalid option and returns that option's result. The
 * required and optional lists merge the selected child's custom options with the product's own,
 * and the child's option wins when both share a description. Required options are switched to
 * enabled before they are checked, and they stay enabled afterwards.
 */
package ticketing

import app.logging.LoggerFactory

private val ProductLogger = LoggerFactory.getLogger("Product")

fun Product.validate(): ProductOptionValidationResult {
    for (poption in  configurableOptions) {
        val result = poption.validate()
        if (!result.isValid) {
            ProductLogger.log { "${poption.description} - not valid" }
            return result
        }
    }

    // Holds the required options first and is reused for the optional options.
    val requiredOptions = mutableListOf<ProductOption>()

    val selectedChild = selectedChild
    selectedChild?.customRequiredOptions?.forEach {
        option ->
        option.isEnabled = true
        requiredOptions.add(option)
    }

    // A product-level option is added only when no child option has the same description.
    customRequiredOptions.forEach {
        customOption ->

        if (requiredOptions.none { option -> option.description == customOption.description }) {
            customOption.isEnabled = true
            requiredOptions.add(customOption)
        }
    }

    for (reqOption in requiredOptions) {
        val result = reqOption.validate()
        if (!result.isValid) {
            ProductLogger.log { "${reqOption.description} - not valid" }
            return result
        }
    }

    // Cleared so that required options are not checked again and do not hide optional options with
    // the same description.
    requiredOptions.clear()

    selectedChild?.customOptionalOptions?.forEach {
        option -> requiredOptions.add(option)
    }

    customOptionalOptions.forEach {
        customOption ->
        if (requiredOptions.none { option -> option.description == customOption.description }) {
            requiredOptions.add(customOption)
        }
    }

    for (optionalOption in requiredOptions) {
        val result = optionalOption.validate()
        if (!result.isValid) {
            ProductLogger.log { "${optionalOption.description} - not valid" }
            return result
        }
    }

    // Reached only when every pass found no invalid option; a product with no options of any kind
    // is valid.
    return ProductOptionValidationResult(true)
}
