package app.format

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.content.Context
import java.io.ByteArrayOutputStream
import java.io.OutputStream

/** The image formats that compression supports, by the Dart side's format code. */
object FormatRegistry {

    /** 0 JPEG, 1 PNG, 3 WebP; null for any other code (2 is HEIC, which Bitmap can't write). */
    fun getSupportFormat(code: Int): ImageFormat? = when (code) {
        0 -> ImageFormat(Bitmap.CompressFormat.JPEG)
        1 -> ImageFormat(Bitmap.CompressFormat.PNG)
        3 -> ImageFormat(Bitmap.CompressFormat.WEBP)
        else -> null
    }
}

class ImageFormat(private val compressFormat: Bitmap.CompressFormat) {

    /**
     * Decodes [path] (with [inSampleSize], doubled up to [sampleSize] times while memory runs out), scales it
     * down so that it still covers [minWidth] x [minHeight], rotates it by [rotation] degrees and writes it
     * to [outputStream] at [quality]. With [keepExif], a JPEG keeps the source's EXIF block.
     */
    fun compress(
        context: Context, path: String, outputStream: OutputStream, minWidth: Int, minHeight: Int,
        quality: Int, rotation: Int, keepExif: Boolean, sampleSize: Int, inSampleSize: Int,
    ) {
        val bitmap = decode(path, inSampleSize, sampleSize)
        val scale = minOf(1f, maxOf(minWidth.toFloat() / bitmap.width, minHeight.toFloat() / bitmap.height))
        val matrix = Matrix().apply {
            postScale(scale, scale)
            postRotate(rotation.toFloat())
        }
        val result = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
        val bytes = ByteArrayOutputStream().also { result.compress(compressFormat, quality, it) }.toByteArray()
        outputStream.write(if (keepExif && compressFormat == Bitmap.CompressFormat.JPEG) withExifOf(path, bytes) else bytes)
    }

    private fun decode(path: String, inSampleSize: Int, retries: Int): Bitmap {
        var sample = maxOf(1, inSampleSize)
        repeat(maxOf(0, retries)) {
            try {
                return decodeWith(path, sample)
            } catch (e: OutOfMemoryError) {
                sample *= 2
            }
        }
        return decodeWith(path, sample)
    }

    private fun decodeWith(path: String, sample: Int): Bitmap =
        BitmapFactory.decodeFile(path, BitmapFactory.Options().apply { inSampleSize = sample })
            ?: throw IllegalArgumentException("Not an image: $path")

    /** Puts the source JPEG's EXIF segment (APP1) right after the start marker of [jpeg]. */
    private fun withExifOf(path: String, jpeg: ByteArray): ByteArray {
        val source = java.io.File(path).readBytes()
        var offset = 2
        while (offset + 4 <= source.size && source[offset] == 0xFF.toByte()) {
            val marker = source[offset + 1].toInt() and 0xFF
            val length = ((source[offset + 2].toInt() and 0xFF) shl 8) or (source[offset + 3].toInt() and 0xFF)
            if (marker == 0xE1) {
                return jpeg.copyOfRange(0, 2) + source.copyOfRange(offset, offset + 2 + length) + jpeg.copyOfRange(2, jpeg.size)
            }
            if (marker == 0xDA) break
            offset += 2 + length
        }
        return jpeg
    }
}
