/*
 * Each invocation returns this unchanging message; no state is held or read.
 */
package ticketing.validator

internal object ChildProductNotFoundLog : () -> Any {
    override fun invoke() = "couldnt find a childproduct"
}
