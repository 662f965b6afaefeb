/*
 * Joins a base URL and an endpoint, adding a slash only when neither side has one.
 */
package personalization3

object UrlBuilder {
    // Callers reach the builder as UrlBuilder.instance.
    val instance: UrlBuilder get() = this

    fun joinUrl(baseURL: String, endPoint: String): String {
        // e.g. "api" + "v1" gives "api/v1".
        val needsSlash = !baseURL.endsWith("/") && !endPoint.startsWith("/")
        val separatedBaseURL = if (needsSlash) "$baseURL/" else baseURL
        return "${separatedBaseURL}${endPoint}"
    }
}
