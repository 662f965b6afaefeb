/*
 * Reports only how many child products the list holds, never their contents.
 */
package ticketing.validator

import ticketing.ChildProduct

internal class PriceLevelFilteredSizeLog(private val childProducts: List<ChildProduct>) : () -> Any {
    override fun invoke() = "pricelevelfiltered childproducts size: ${childProducts.size}"
}
