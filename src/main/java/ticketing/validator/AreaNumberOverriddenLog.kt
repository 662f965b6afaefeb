/*
 * Supplies a constant message through the no-argument function interface on each call.
 */
package ticketing.validator

internal object AreaNumberOverriddenLog : () -> Any {
    override fun invoke() = "areaNumber overridden for kurzstrecke"
}
