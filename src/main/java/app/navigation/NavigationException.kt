package app.navigation

/**
 * The message reads, for example, "Navigation: 3. No internet" for NoInternet.
 */
public open class NavigationException(private val error: NavigationError):
    Exception("${error.tag}: ${error.code}. ${error.message}")
