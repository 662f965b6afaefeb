package app.config.providers

/**
 * Known test environment hostnames for the backend.
 *
 * When a configuration URL contains one of these hosts, mock location detection
 * is skipped and some providers add extra test regions to their stop filter.
 *
 * @see OrganizationProvider
 */
object TestHosts {

    /**
     * Entries are matched as plain substrings of the whole URL, not as parsed hostnames. Order and
     * case therefore matter only as contains() treats them, and the check is case-sensitive.
     */
    private val testHosts = listOf(
        "backend01-test.transit-a.example",
        "backend02-test.transit-b.example",
        "backend03-test.transit-b.example",
        "test.vendor.example",
        "dev.transit-c.example",
        "dev.transit-d.example",
        "service-test.demo.vendor.example",
        "service-test.vendor.example",
        "service-test2.vendor.example",
        "shop-test.vendor-services.example",
        "backend04-test.vendor-services.example",
    )

    /**
     * Checks whether the given URL contains any known test host.
     *
     * @param url The base URL to check.
     * @return True if the URL matches a known test environment.
     */
    fun matchesTestHost(url: String) = testHosts.any { url.contains(it) }

}
