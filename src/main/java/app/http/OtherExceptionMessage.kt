/*
 * Supplies the fixed log text "Other Exception" each time it is invoked.
 */
package app.http

object OtherExceptionMessage : () -> Any {

    override operator fun invoke(): Any {

        return "Other Exception"
    }

}
