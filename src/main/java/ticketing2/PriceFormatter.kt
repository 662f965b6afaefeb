package ticketing2

import java.util.Locale

/** Formats a price for display, e.g. 2.9 as "2,90 €"; null stays null. */
object PriceFormatter {
    fun format(price: Double?): String? = price?.let { String.format(Locale.GERMANY, "%.2f €", it) }
}
