package app.ticketing.extensions

import ticketing.Product
import ticketing.ProductOption

/**
 * Options come out in a fixed order: configurable options, then the selected child's, then the
 * product's own.
 */
suspend fun SequenceScope<ProductOption>.collectProductOptions(product: Product) {
    yieldAll(product.configurableOptions)

    yieldAll(product.selectedChild?.customRequiredOptions ?: emptyList())
    yieldAll(product.selectedChild?.customOptionalOptions ?: emptyList())

    yieldAll(product.customRequiredOptions)
    yieldAll(product.customOptionalOptions)
}

/**
 * The options of the product and of its selected child, in the order collectProductOptions gives.
 */
fun getProductOptions(product: Product): Sequence<ProductOption> = sequence { collectProductOptions(product) }
