/*
 * Checks both methods of the image compression plugin on a 400×200 PNG, which is written to the
 * cache directory each time the test class is built. One method returns the encoded bytes, and the
 * other writes a file and returns its path. Native graphics mode lets BitmapFactory decode the
 * output, so the tests can check real dimensions.
 */
package app.plugin

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import host.DartSide
import host.Reply
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CompressPluginTest {
    private val dart = DartSide.launch()
    private val source = File(dart.activity.cacheDir, "source.png").apply {
        outputStream().use { Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    @After
    fun close() = dart.close()

    @Test
    fun compressesToBytesInASupportedFormatAndAnswersNullForAnother() {
        val jpeg = (dart.call("flutter_image_compress", "compressWithFile",
            listOf(source.path, 100, 50, 80, 90, false, 0, false, 1, 1)) as Reply.Success).value as ByteArray
        // Checks the two leading bytes, so the format of the content is verified and not just that
        // a byte array came back.
        assertArrayEquals(byteArrayOf(0xFF.toByte(), 0xD8.toByte()), jpeg.copyOf(2))
        val image = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size)
        // With these arguments, the 400×200 source comes back 50 wide and 100 high.
        assertEquals(listOf(50, 100), listOf(image.width, image.height))

        // The fifth and seventh arguments differ from the first call, and the plugin replies null
        // instead of bytes.
        assertEquals(Reply.Success(null), dart.call("flutter_image_compress", "compressWithFile",
            listOf(source.path, 100, 50, 80, 0, false, 2, false, 1, 1)))
    }

    @Test
    fun compressesToAFile() {
        val target = File(dart.activity.cacheDir, "target.webp").path
        // The reply is the target path itself. Decoding the file gives 200×100, half the source in
        // each direction.
        assertEquals(Reply.Success(target), dart.call("flutter_image_compress", "compressWithFileAndGetFile",
            listOf(source.path, 200, 100, 80, target, 0, true, 3, false, 1, 1)))
        val image = BitmapFactory.decodeFile(target)
        assertEquals(listOf(200, 100), listOf(image.width, image.height))
    }
}
