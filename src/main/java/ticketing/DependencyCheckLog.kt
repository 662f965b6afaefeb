/*
 * Builds a dependency-check log message. It reads id.element only when invoked, so it shows the
 * id's value at that moment.
 */
package ticketing

import kotlin.jvm.internal.Ref

internal class DependencyCheckLog(
    private val id: Ref.ObjectRef<String>,
    private val product: Product,
) : () -> String {

    override fun invoke() = "checking dependency with id=${id.element} and tariff=${product.tariff}"
}
