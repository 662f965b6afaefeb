/*
 * Builds a log line from the first component of a shared, mutable pair reference.
 */
package ticketing.validator

import kotlin.jvm.internal.Ref

import ticketing.error.TicketingError
import ticketing.ChildProduct

internal class ActiveChildResultLog(private val result: Ref.ObjectRef<Pair<ChildProduct, TicketingError>?>) : () -> Any {
    /**
     * Reads the reference only when invoked, so later writes are seen; a null pair prints as null.
     */
    override fun invoke() = "activechild result=" + result.element?.component1().toString()
}
