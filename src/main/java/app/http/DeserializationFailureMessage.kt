/*
 * Supplies the fixed log text "Failed to deserialize." each time it is invoked.
 */
package app.http

object DeserializationFailureMessage : () -> Any {

    override fun invoke(): Any {

        return "Failed to deserialize."
    }

}
