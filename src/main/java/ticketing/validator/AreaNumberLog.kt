/*
 * Formats the area number held in the shared reference, read at invoke time.
 */
package ticketing.validator

import kotlin.jvm.internal.Ref

internal class AreaNumberLog(private val areaNumber: Ref.ObjectRef<String>) : () -> Any {
    override fun invoke() = "areaNumber: ${areaNumber.element}"
}
