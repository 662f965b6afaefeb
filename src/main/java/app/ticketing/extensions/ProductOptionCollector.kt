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

/** A product's options in the order of [collectProductOptions], as the block of a sequence builder. */
@Suppress("FunctionName")
fun ProductOptionCollector(product: Product): suspend SequenceScope<ProductOption>.() -> Unit = { collectProductOptions(product) }
