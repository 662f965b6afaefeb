/*
 * A stateless singleton whose invoke always yields the same message text.
 */
package ticketing.validator

internal object ChildProductFoundLog : () -> Any {
    override fun invoke() = "childproduct found"
}
