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

/** Collects a product's options in the order of [collectProductOptions], as a sequence builder. */
class ProductOptionCollector(private val product: Product) : suspend SequenceScope<ProductOption>.() -> Unit {
    override suspend fun invoke(scope: SequenceScope<ProductOption>) = scope.collectProductOptions(product)

    fun asSequence(): Sequence<ProductOption> = sequence(this)
}
