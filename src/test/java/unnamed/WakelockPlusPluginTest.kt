/*
 * Sends toggle and isEnabled messages on the wakelock_plus Pigeon channel under Robolectric.
 * Toggling on must set FLAG_KEEP_SCREEN_ON on the activity's window and make isEnabled answer
 * true. Toggling off must clear the flag and make isEnabled answer false.
 */
package unnamed

import android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
import host.DartSide
import host.Reply
import host.Typed
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WakelockPlusPluginTest {
    /**
     * JUnit makes a new test instance for each test method, so each test gets its own DartSide,
     * which close() ends afterwards.
     */
    private val dart = DartSide.launch()
    private val api = "dev.flutter.pigeon.wakelock_plus_platform_interface.WakelockPlusApi"

    @After
    fun close() = dart.close()

    private fun toggle(enable: Boolean) = dart.send("$api.toggle", listOf(Typed(129, listOf(enable))))

    @Test
    fun toggleKeepsTheScreenOnAndIsEnabledReportsIt() {
        assertEquals(Reply.Success(listOf(null)), toggle(true))
        assertEquals(FLAG_KEEP_SCREEN_ON, dart.activity.window.attributes.flags and FLAG_KEEP_SCREEN_ON)
        assertEquals(Reply.Success(listOf(Typed(128, listOf(true)))), dart.send("$api.isEnabled", null))

        // The reply to turning off is not asserted; only the window flag and the isEnabled answer
        // are checked.
        toggle(false)
        assertEquals(0, dart.activity.window.attributes.flags and FLAG_KEEP_SCREEN_ON)
        assertEquals(Reply.Success(listOf(Typed(128, listOf(false)))), dart.send("$api.isEnabled", null))
    }
}
