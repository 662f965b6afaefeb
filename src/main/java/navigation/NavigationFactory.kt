/*
 * Builds a live NavigationManager from a configuration. It creates one Environment from the
 * context and uses it for the file logger, the recorder and the tracking controller. A
 * recorder-backed logger is shared by the behaviors, the recalculation and the manager, and
 * recalculation talks to the network through a TripHttpClient built from the parsed Efa value. The
 * two helper functions reuse the same Environment-based logger to list log files and recordings,
 * and switch the LogFeature appender on or off.
 */
package navigation

import android.content.Context
import app.device.Environment
import app.http2.TripHttpClient
import app.location2.LocationConfig
import app.logging.LogFeature
import app.logging.LogLevel
import app.logging.LogSettings
import app.navigation.NavigationRecorder
import app.navigation.createNavigationLogger
import app.tracking.ProviderType
import app.tracking.TrackingConfiguration
import app.tracking.TrackingControllerFactory
import logging.LoggerImpl
import model.Efa
import model.Journey

object NavigationFactory {
    fun create(configuration: NavigationManager.Configuration, listener: NavigationManager.NavigationListener, initialJourney: Journey, ctx: Context) : NavigationManager {
        val env = Environment(ctx)
        // The environment is assigned as uploadState only when bundleUpload is set; with a null
        // bundleUpload this step is skipped.
        configuration.bundleUpload?.uploadState = env
        val baseLogger = createNavigationLogger(env)
        baseLogger.enableFileLogging(LogLevel.DEBUG)
        val recorder = NavigationRecorder(env)
        // The same recorder is passed to the manager and used by this logger, so both feed one
        // recording.
        val navigationLogger = LoggerImpl("Navigation", recorder)
        val behaviors = BehaviorSet.create(navigationLogger)
        val recalcConfig = configuration.recalc

        // A null from Efa.parse throws NullPointerException here, so create fails before any
        // manager exists.
        val efa = Efa.parse(configuration.efa, "efa")!!
        val client = TripHttpClient(efa, configuration.efaSettings)
        val recalculation = Recalculation.Default(recalcConfig, client, navigationLogger)
        val listeners = listOf(listener)
        // The trailing lambda builds the tracking controller but is not called here; the
        // controller is created only when NavigationManagerImpl invokes it.
        val manager = NavigationManagerImpl(configuration, recorder, navigationLogger, recalculation, behaviors, listeners, initialJourney) {
            // Four provider types are requested, and LocationConfig gets false as its only
            // argument.
            val configRead = TrackingConfiguration(
                listOf(
                    ProviderType.LocationBLE,
                    ProviderType.AltitudeInfo,
                    ProviderType.StopInfo,
                    ProviderType.VehicleInfoTorvero
                ),
                LocationConfig(
                    false
                )
            )
            TrackingControllerFactory.createController(configRead, env.context)
        }
        return manager
    }

    fun getProviderNames(ctx : Context): List<String> {
        val env = Environment(ctx)
        val baseLogger = createNavigationLogger(env)
        // The result is the log file names first, followed by the recordings, as one concatenated
        // list.
        return baseLogger.listLogFiles() + NavigationRecorder.listRecordings(env)
    }

    /**
     * LogSettings is called statically, so this change is not tied to any one manager instance.
     */
    fun setDebugLogging(enable : Boolean){
        if(enable){
            LogSettings.addAppender(LogFeature)
        } else {
            LogSettings.removeAppender(LogFeature)
        }
    }
}
