package app.imagecompress

import android.os.Handler
import android.os.Looper
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/** A replier that can be used to reply to a Flutter [MethodChannel.Result]. */
abstract class ResultReplier(flutterResult: MethodChannel.Result?) {

    /** Flutter result. */
    private var result: MethodChannel.Result? = flutterResult

    /** Whether this instance has already sent back the result. */
    private var replied: Boolean = false

    /** Reply the result. */
    fun reply(result: Any?) {
        // Later calls do nothing, so the Flutter result is answered at most once.
        if (replied) {
            // Multiple call to reply()
            return
        }
        replied = true

        val flutterResult = this.result
        this.result = null

        // Posts to the main thread, since callers run on the executor.
        mainHandler.post { flutterResult?.success(result) }
    }

    /**
     * The pool of 8 threads is shared by every replier.
     */
    companion object {

        /** The executor used to perform "background" operations such as the actual compression. */
        val executor: ExecutorService = Executors.newFixedThreadPool(8)

        /** Handler on the main thread. */
        private val mainHandler = Handler(Looper.getMainLooper())
    }
}
