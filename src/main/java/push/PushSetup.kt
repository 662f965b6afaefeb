/*
 * Builds push objects from an Android Context. Each call creates a fresh Environment and push
 * instance through PushFactory, which either gives ControllerImpl the path of its DEBUG log file
 * or lists its channels. Tracking adds or removes the LogFeature appender on LogSettings.
 */
package push

import android.content.Context
import app.device.Environment
import app.push.PushFactory
import app.logging.LogFeature
import app.logging.LogLevel
import app.logging.LogSettings

object PushSetup {

    fun createClient(baseurl: String, channel: String, ctx: Context): Controller {
        val environment = Environment(ctx)
        return PushFactory.createPush(environment).let { push ->
            val logFile = push.logFile(LogLevel.DEBUG)
            ControllerImpl(baseurl, channel, environment, logFile.path)
        }
    }

    fun fetchChannels(ctx: Context): List<String> {
        return PushFactory.createPush(Environment(ctx)).channels
    }

    fun setTracking(enabled: Boolean) {
        LogSettings.run {
            if (enabled) addAppender(LogFeature)
            else removeAppender(LogFeature)
        }
    }
}
