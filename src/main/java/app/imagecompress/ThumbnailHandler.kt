/*
 * Turns a Flutter method call into a resized, re-encoded image, returned either as a byte array or
 * as the target path of a written file. Each start method queues the work on the shared executor
 * from ResultReplier and returns at once. Both paths read positional arguments, look up a format
 * in FormatRegistry, may add the EXIF rotation, and hand everything to that format's compress
 * method. The result goes back through reply, which sends only the first answer and posts it to
 * the main thread, and caught failures are answered with null.
 */
package app.imagecompress

import android.content.Context
import app.analytics.Analytics
import app.format.FormatRegistry
import app.logging.LoggerFactory
import app.plugin.CompressPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream

/** A [ResultReplier] that creates thumbnail based on a [MethodCall]. */
class ThumbnailHandler(private val call: MethodCall, result: MethodChannel.Result) :
    ResultReplier(result) {

    /** Begins the operation by compressing to byte array. */
    fun startCompressToBytes(context: Context) {
        executor.execute { compressToBytes(context) }
    }

    /** Begins the operation by compressing to a file. */
    fun startCompressToFile(context: Context) {
        executor.execute { compressToFile(context) }
    }

    /** Replies null for a failed compression, printing the exception when logging is on. */
    private fun replyFailure(e: Exception) {
        // Stack traces print only when the plugin's showLog flag is on, but the Flutter side
        // receives null either way.
        if (CompressPlugin.showLog) {
            e.printStackTrace()
        }
        reply(null)
    }

    /** Compresses an image into a byte array. */
    private fun compressToBytes(context: Context) {
        // Arguments are positional: source path, min width, min height, quality, rotation,
        // auto-correct flag, format code, keep-EXIF flag, sample size and in-sample size.
        val args = call.arguments as List<Any>
        val srcFile = args[0] as String
        val minWidth = args[1] as Int
        val minHeight = args[2] as Int
        val quality = args[3] as Int
        var rotation = args[4] as Int
        val autoCorrectionAngle = args[5] as Boolean
        val formatCode = args[6] as Int
        val keepEXIf = args[7] as Boolean
        val sampleSize = args[8] as Int
        val inSampleSize = args[9] as Int
        val format = FormatRegistry.getSupportFormat(formatCode)

        // If this format is not supported
        if (format == null) {
            LoggerFactory.getLogger("ThumbnailHandler").log { "No support format." }
            reply(null)
            return
        }
        // This stays 0 when auto-correction is off, so neither the rotation nor the target size
        // changes.
        var exifRotation = 0
        if (autoCorrectionAngle) {
            try {
                exifRotation = Analytics.rotationFromBytes(File(srcFile).readBytes())
            } catch (e: Exception) {
                replyFailure(e)
                return
            }
            // The EXIF angle is added to the requested one, so 90 requested plus 90 from EXIF
            // gives 180.
            rotation += exifRotation
        }

        // A quarter turn swaps the target width and height
        val quarterTurn = exifRotation == 90 || exifRotation == 270
        // Only the EXIF angle decides the swap, not the requested rotation. With 1920x1080 and an
        // EXIF angle of 90, the format is asked for 1080x1920.
        val targetWidth = if (quarterTurn) minHeight else minWidth
        val targetHeight = if (quarterTurn) minWidth else minHeight

        val compressOutputStream = ByteArrayOutputStream()
        try {
            format.compress(
                context, srcFile, compressOutputStream,
                targetWidth, targetHeight, quality, rotation, keepEXIf, sampleSize, inSampleSize
            )
            reply(compressOutputStream.toByteArray())
        } catch (e: Exception) {
            replyFailure(e)
        } finally {
            compressOutputStream.close()
        }
    }

    /** Compresses an image into a file. */
    private fun compressToFile(context: Context) {
        // The layout matches the byte path except that the target path sits at index 4, which
        // shifts every later argument up by one.
        val args = call.arguments as List<Any>
        val srcFile = args[0] as String
        val minWidth = args[1] as Int
        val minHeight = args[2] as Int
        val quality = args[3] as Int
        val targetPath = args[4] as String
        var rotation = args[5] as Int
        val autoCorrectionAngle = args[6] as Boolean
        val formatCode = args[7] as Int
        val keepEXIf = args[8] as Boolean
        val sampleSize = args[9] as Int
        val inSampleSize = args[10] as Int

        var exifRotation = 0
        if (autoCorrectionAngle) {
            try {
                exifRotation = Analytics.rotationFromFile(File(srcFile))
            } catch (e: Exception) {
                replyFailure(e)
                return
            }
            rotation += exifRotation
        }

        // Unlike the byte path, the format is looked up after the EXIF read, so an unsupported
        // format still costs a file read when auto-correction is on.
        val format = FormatRegistry.getSupportFormat(formatCode)
        var outputStream: OutputStream? = null
        if (format == null) {
            LoggerFactory.getLogger("ThumbnailHandler").log { "No support format." }
            reply(null)
            return
        }

        // A quarter turn swaps the target width and height
        val quarterTurn = exifRotation == 90 || exifRotation == 270
        val targetWidth = if (quarterTurn) minHeight else minWidth
        val targetHeight = if (quarterTurn) minWidth else minHeight

        try {
            // The file is opened inside try, so a target path that cannot be opened is answered
            // with null. If that happens, outputStream is still null in finally, which is why
            // close uses a safe call.
            outputStream = FileOutputStream(File(targetPath))
            format.compress(
                context, srcFile, outputStream,
                targetWidth, targetHeight, quality, rotation, keepEXIf, sampleSize, inSampleSize
            )
            reply(targetPath)
        } catch (e: Exception) {
            replyFailure(e)
        } finally {
            outputStream?.close()
        }
    }
}
