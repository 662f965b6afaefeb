package personalization2

import android.content.Context
import app.device.Environment
import app.logging.LogFeature
import app.logging.LogLevel
import app.logging.LogSettings
import personalization.implementations.PersonalizationManagerImpl
import personalization3.LoginManager
import personalization3.PersistentManager
import personalization3.TokenRefreshmentManager
import personalization3.UserProfileManager
import personalization3.createLogger

public object Personalization {
    public fun create(
        ctx: Context,
        configuration: Configuration
    ): PersonalizationManager {
        val environment = Environment(ctx)
        // Assigned on a shared object, so each create call overwrites the value.
        personalization.http.context = environment
        createLogger(environment).enableFileLogging(LogLevel.DEBUG)

        // One instance goes to login, token refresh and the manager, so all three work against the
        // same store.
        val persistentManager = PersistentManager()
        return PersonalizationManagerImpl(
            LoginManager(persistentManager, configuration.oauthConfig),
            persistentManager,
            TokenRefreshmentManager(persistentManager),
            UserProfileManager(),
            configuration
        )
    }

    public fun getLogs(ctx: Context): List<String> {
        return createLogger(Environment(ctx)).listLogFiles()
    }

    public fun setLoggingEnabled(enabled: Boolean) {
        // Toggles the LogFeature appender on the global LogSettings rather than the logger's
        // level.
        with(LogSettings) {
            when (enabled) {
                true -> addAppender(LogFeature)
                else -> removeAppender(LogFeature)
            }
        }
    }
}
