/*
 * Returns one fixed message string each time this function object is invoked.
 */
package ticketing.validator

internal object ActiveChildProductsEmptyLog : () -> Any {
    override fun invoke() = "activechildproducts are empty -> try to use pricelevel options as filter"
}
