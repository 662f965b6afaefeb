package app.controller

import android.content.Context
import app.config.Configuration
import app.device.Environment
import app.logging.LogFeature
import app.logging.LogSettings
import app.logging.LoggerFactory
import app.tracking.ParsedConfig
import app.tracking.TrackingConfiguration
import app.tracking.TrackingControllerFactory
import app.mapping.create as createCiBoLog
import net.belteria.cibo.service.ServiceProxy

object ControllerFactory {

    fun createController(organization: String, client: String, url: String, ctx: Context, delegate: Controller.Delegate?): Controller? {
        // Runs on every call, so each creation resets the log level to DEBUG.
        createCiBoLog(Environment(ctx)).enableFileLogging(app.logging.LogLevel.DEBUG)
        val configuration = try {
            val provider = app.config.providers.CompositeConfigProvider()
            provider.createConfiguration(organization, client, url, emptyList())
        } catch (e: Throwable) {
            LoggerFactory.getLogger("ControllerFactory").error(e, ControllerFactory.ConfigErrorMessage)
            // Any Throwable from configuration creation, errors included, ends here: it is logged
            // and the caller gets null instead of a controller.
            return null
        }

        // When this preference is set, the controller is used directly instead of being wrapped in the service proxy.
        if (ctx.getSharedPreferences("net.belteria.cibo", Context.MODE_PRIVATE).getBoolean("CreateNonServiceController", false)) {
            val controller = createBaseController(configuration, ctx)
            delegate ?.let { controller.addDelegate(it) }
            return controller
        } else {
            // The delegate is registered on the proxy, not on the wrapped controller.
            val controller = ServiceProxy(createBaseController(configuration, ctx), configuration, ctx)
            delegate?.let { controller.addDelegate(it) }
            return controller
        }
    }

    fun createBaseController(config: Configuration, context: Context): Controller {
        val environment = Environment(context)

        val cibo = createCiBoLog(environment)
        // first() throws NoSuchElementException when there are no log names, so at least one must
        // exist; only the first is ever used.
        val logName = cibo.listLogFiles().first()
        val converter = ConfigConverter(context)
        return ControllerImpl(config, null, environment, converter, logName)
    }

    /**
     * Passed as a Function0, so the text is built only when the logger invokes it.
     */
    private object ConfigErrorMessage : Function0<String> {
        override fun invoke(): String = "Failed to create configuration."
    }

    private class ConfigConverter(private val context: Context) : Function1<TrackingConfiguration, ParsedConfig> {
        override fun invoke(config: TrackingConfiguration): ParsedConfig = TrackingControllerFactory.createController(config, context)
    }

    fun getConfigNames(ctx: Context): List<String> {
        return createCiBoLog(Environment(ctx)).listLogFiles()
    }

    fun setDebugLogging(enable: Boolean) {
        val settings = LogSettings
        if (enable) settings.addAppender(LogFeature) else settings.removeAppender(
            LogFeature
        )
    }

}
