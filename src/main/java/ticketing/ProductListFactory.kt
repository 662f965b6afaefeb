/*
 * Builds a TicketManager for a customer key. It first stores the Android context in ContextHolder
 * and turns on DEBUG file logging. It then picks a manager class by case-insensitive key, sets the
 * EFA backend time zone, and finally hands two URL strings to the chosen manager. It can also list
 * log files through a fresh ticketing instance and toggle the LogFeature log appender.
 */
package ticketing

import android.content.Context
import app.device.Environment
import app.logging.LogFeature
import app.logging.LogLevel
import app.logging.LogSettings
import app.ticket.ContextHolder
import app.ticket.TicketFactory
import http.EfaBackend
import http.PersonalizationBackend
import http.ShopBackend

object ProductListFactory {
    fun createProductList(
        customerKey: String,
        personalizationBackend: PersonalizationBackend,
        shopBackend: ShopBackend,
        efaBackend: EfaBackend,
        directProductListUrl: String,
        fromTripProductListUrl: String,
        ctx: Context
    ) : TicketManager {

        // This must run before the when block, because the "weca" branch reads
        // ContextHolder.context back.
        ContextHolder.context = Environment(ctx)
        val ticketing = TicketFactory.createTicketing(ContextHolder.context)
        ticketing.enableFileLogging(LogLevel.DEBUG)

        // This is the default zone for every key; the "weca" branch overrides it afterwards.
        efaBackend.timeZone = "Europe/Berlin"

        // Keys compare ignoring case, so "VRN" and "vrn" pick the same manager; any unmatched key,
        // including an empty one, falls to DefaultTicketManager.
        val tm: TicketManager = when {
             customerKey.equals("vrn", true) -> {
                 FirstCustomerTicketManager(shopBackend, efaBackend, personalizationBackend)
             }
             customerKey.equals("vrt", true) -> {
                 SecondCustomerTicketManager(shopBackend, efaBackend, personalizationBackend)
             }
             customerKey.equals("rvv", true) -> {
                 RVVTicketManager(shopBackend, efaBackend, personalizationBackend)
             }
             customerKey.equals("avv", true) -> {
                 FourthCustomerTicketManager(shopBackend, efaBackend, personalizationBackend)
             }
             customerKey.equals("dvb", true) -> {
                 DVBTicketManager(shopBackend, efaBackend, personalizationBackend)
             }
             customerKey.equals("beg", true) -> {
                 SixthCustomerTicketManager(shopBackend, efaBackend, personalizationBackend)
             }
             customerKey.equals("weca", true) -> {
                 efaBackend.timeZone = "Europe/London"
                 val ctx = ContextHolder.context
                 BritishRailPricer(shopBackend, efaBackend, personalizationBackend, ctx)
             }
             customerKey.equals("wvv", true) -> {
                 SeventhCustomerTicketManager(shopBackend, efaBackend, personalizationBackend)
             } else -> {
                 DefaultTicketManager(shopBackend, efaBackend, personalizationBackend)
             }
        }
        // directProductListUrl is passed to setLocale and fromTripProductListUrl to setAuthToken,
        // once the manager has been chosen.
        tm.setLocale(directProductListUrl)
        tm.setAuthToken(fromTripProductListUrl)
        return tm
    }

    /**
     * Returns the result of listLogFiles from a newly created ticketing instance; unlike
     * createProductList, it leaves ContextHolder untouched.
     */
    fun getAvailableProductNames(ctx: Context): List<String> {
        return TicketFactory
            .createTicketing(Environment(ctx))
            .listLogFiles()
    }

    /**
     * Only adds or removes the LogFeature appender; the log level stays as set.
     */
    fun setDebugLogging(debug: Boolean) {
        if (debug) {
            LogSettings.addAppender(LogFeature)
        } else {
            LogSettings.removeAppender(LogFeature)
        }
    }
}
