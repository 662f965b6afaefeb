package app.analytics

import android.media.ExifInterface
import java.io.File
import java.io.InputStream

/** Reads the rotation that an image's EXIF orientation asks for, in degrees. */
object Analytics {

    fun rotationFromBytes(bytes: ByteArray): Int = bytes.inputStream().use { rotation(it) }

    fun rotationFromFile(file: File): Int = file.inputStream().use { rotation(it) }

    /** 0 when the image has no orientation, or one that is not a plain rotation. */
    private fun rotation(input: InputStream): Int = try {
        when (ExifInterface(input).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
            ExifInterface.ORIENTATION_ROTATE_90 -> 90
            ExifInterface.ORIENTATION_ROTATE_180 -> 180
            ExifInterface.ORIENTATION_ROTATE_270 -> 270
            else -> 0
        }
    } catch (e: Exception) {
        0
    }
}
