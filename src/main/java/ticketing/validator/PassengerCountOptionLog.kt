/*
 * Returns a fixed string; as an object, one instance serves all callers.
 */
package ticketing.validator

internal object PassengerCountOptionLog : () -> Any {
    override fun invoke() = "passengercountoption -> filter by number of passengers..."
}
