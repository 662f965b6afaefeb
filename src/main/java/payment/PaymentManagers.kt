package payment

import android.content.Context
import app.device.Environment
import app.logging.LogFeature
import app.logging.LogLevel
import app.logging.LogSettings
import app.payment.PaymentRepository

object PaymentManagers {
    fun createPaymentManager(ctx: Context, configuration: PaymentManager.Configuration): PaymentManager {
        val environment = Environment(ctx)
        // DEBUG is set unconditionally. enableLogging only decides whether the LogFeature appender is
        // attached.
        createClient(environment).enableFileLogging(LogLevel.DEBUG)
        // LogSettings is process-wide, so the most recent manager created decides logging for
        // all of them.
        if (configuration.enableLogging) {
            LogSettings.addAppender(LogFeature)
        } else {
            LogSettings.removeAppender(LogFeature)
        }
        val backend = PaymentRepository.createRepository(configuration, environment)
        return PaymentManagerImpl(
            backend = backend,
            context = environment
        )
    }

    /**
     * Only works on managers built by createPaymentManager. Any other PaymentManager implementation
     * fails the cast.
     */
    fun getLogFilePaths(manager: PaymentManager): List<String> =
        createClient((manager as PaymentManagerImpl).context).listLogFiles()
}
