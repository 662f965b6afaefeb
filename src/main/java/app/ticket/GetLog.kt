/*
 * Log text for a lookup that names the key and says only whether a value was found.
 */
package app.ticket

class GetLog(private val key: String, private val value: Any?) : () -> Any {
    override fun invoke(): Any {
        val status = if (value != null) "found" else "not found"
        return "get($key) = $status"
    }
}
