/*
 * Lazy log message recording getAttributeList with the requested type number.
 */
package app.controller

private class LogGetAttributeList(private val type: Int) : () -> Any {
    override fun invoke() = "getAttributeList($type)"
}
