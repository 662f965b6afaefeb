/*
 * Builds a log message joining the dependency strings with a comma and a space.
 */
package ticketing

internal class RemovalDependenciesLog(private val dependencies: List<String>) : () -> String {

    override fun invoke() = dependencies.joinToString(", ")
}
