package app.logging

import android.util.Log

/** The console appender: writes each line to android.util.Log under the tag "Belteria". */
object LogFeature : LogAppender {
    val instance: LogFeature get() = this

    private const val TAG = "Belteria"

    override fun trace(o: Any?) { Log.v(TAG, o.toString()) }
    override fun debug(o: Any?) { Log.d(TAG, o.toString()) }
    override fun info(o: Any?) { Log.i(TAG, o.toString()) }
    override fun warn(o: Any?) { Log.w(TAG, o.toString()) }
    override fun error(o: Any?) { Log.e(TAG, o.toString()) }
}
