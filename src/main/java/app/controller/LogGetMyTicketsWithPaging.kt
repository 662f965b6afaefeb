/*
 * Lazy log message recording a paged getMyTickets call. It shows the from and to strings plus the
 * page number and page size.
 */
package app.controller

private class LogGetMyTicketsWithPaging(private val from: String,
                                        private val to: String,
                                        private val page: Int,
                                        private val size: Int) : () -> Any {
    override fun invoke() = "getMyTickets($from, $to, $page, $size)"
}
