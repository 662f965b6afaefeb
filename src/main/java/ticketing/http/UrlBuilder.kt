/*
 * Joins base and endpoint with one "/" unless either already has it, so "a" and "b" give "a/b".
 */
package ticketing.http

object UrlBuilder {
    fun buildUrl(baseURL: String, endPoint: String): String {
        val delimiter = if (baseURL.endsWith("/") || endPoint.startsWith("/")) "" else "/"
        return "$baseURL$delimiter$endPoint"
    }
}
