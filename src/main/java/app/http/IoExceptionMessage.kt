/*
 * Supplies the fixed log text "IOException" each time it is invoked.
 */
package app.http

object IoExceptionMessage : () -> Any {

    override fun invoke(): Any {

        return "IOException"
    }

}
