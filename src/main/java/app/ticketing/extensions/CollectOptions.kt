package app.ticketing.extensions

import ticketing.Product
import ticketing.ProductOption

/** The product's options, in the order of [collectProductOptions]. */
fun Product.collectOptions(): Sequence<ProductOption> = sequence { collectProductOptions(this@collectOptions) }
