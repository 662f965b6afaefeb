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

    @After
    fun close() = dart.close()

    @Test
    fun startRegistersPluginsAndConsoleAnswersCalls() {
        assertTrue(dart.engine.plugins.has(PaypalMagnusPlugin::class.java))

        val output = ByteArrayOutputStream()
        val input = "paypal_magnus_plugin getPairingID\nno_such_channel call\npaypal_magnus_plugin noSuchMethod {\"a\": 1}\n"
        Console(dart, PrintStream(output)).run(BufferedReader(input.reader()))

        val lines = output.toString().lines()
        assertTrue(lines[1], lines[1].matches(Regex("reply \"[0-9a-f]{32}\"")))
        assertEquals("unknownChannel no_such_channel", lines[2])
        assertEquals("notImplemented", lines[3])
    }
}
