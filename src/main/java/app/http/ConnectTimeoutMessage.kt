/*
 * Supplies the fixed log text "ConnectTimeoutException" each time it is invoked.
 */
package app.http

object ConnectTimeoutMessage : () -> Any {

    override fun invoke(): Any {

        return "ConnectTimeoutException"
    }

}
