/*
 * A singleton function object returning one fixed message string per call.
 */
package ticketing.validator

internal object RelationIdProductInstanceLog : () -> Any {
    override fun invoke() = "handle relationIdProductInstanceOption"
}
