/*
 * Launches the app through DartSide, checks that PaypalMagnusPlugin is registered, then runs a
 * Console over a six-line script and compares its printed output line by line. The script mixes a
 * good call, an unknown channel, an unknown method, a missing notification and a message whose
 * handler throws, then repeats the good call. The last assertion therefore shows that the console
 * keeps answering after each failure. The first output line is not checked, and the throwing
 * message prints two lines: the uncaught exception, then a null reply.
 */
package host

import app.paypal.PaypalMagnusPlugin
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.BufferedReader
import java.io.ByteArrayOutputStream
import java.io.PrintStream

@RunWith(RobolectricTestRunner::class)
class StartTest {
    private val dart = DartSide.launch()

    /**
     * The message below sends an empty value list on this channel, and the test expects the
     * handler's IndexOutOfBoundsException to be printed as uncaught.
     */
    private val toggle = "dev.flutter.pigeon.wakelock_plus_platform_interface.WakelockPlusApi.toggle"

    @After
    fun close() = dart.close()

    @Test
    fun startRegistersPluginsAndConsoleAnswersCalls() {
        assertTrue(dart.engine.plugins.has(PaypalMagnusPlugin::class.java))

        val output = ByteArrayOutputStream()
        val input = "paypal_magnus_plugin getPairingID\nno_such_channel call\npaypal_magnus_plugin noSuchMethod {\"a\": 1}\n" +
            "tap 99\nmessage $toggle [{\"\$type\":129,\"value\":[]}]\npaypal_magnus_plugin getPairingID\n"
        Console(dart, PrintStream(output)).run(BufferedReader(input.reader()))

        val lines = output.toString().lines()
        // The pairing ID reply must be a quoted string of exactly 32 lowercase hex digits.
        assertTrue(lines[1], lines[1].matches(Regex("reply \"[0-9a-f]{32}\"")))
        assertEquals("unknownChannel no_such_channel", lines[2])
        assertEquals("notImplemented", lines[3])
        // harmless mistakes: a notification that isn't there, a handler that throws; the console reads on
        assertEquals("bad line: java.lang.IllegalArgumentException: No notification 99", lines[4])
        // startsWith, because only the exception class is pinned, not its message.
        assertTrue(lines[5], lines[5].startsWith("uncaught $toggle java.lang.IndexOutOfBoundsException"))
        assertEquals("reply null", lines[6])
        assertTrue(lines[7], lines[7].startsWith("reply \""))
    }
}
