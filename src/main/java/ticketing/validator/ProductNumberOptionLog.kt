/*
 * Logs only whether the option is present, as true or false, never its fields.
 */
package ticketing.validator

import ticketing.ProductNumberOption

internal class ProductNumberOptionLog(private val option: ProductNumberOption?) : () -> Any {
    override fun invoke() = "productnumber option !=null ->${option != null}"
}
