/*
 * Robolectric tests for daily log files and store files. LogFileRotator sends logger output to a
 * file named by prefix and date in the app's files directory, lists its own files and deletes
 * those older than seven days. A store file appends lines or replaces its text. The After hook
 * removes every appender and restores INFO, so file logging does not leak into other tests.
 */
package app.logging

import app.device.DateTime
import app.device.Environment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class LogFilesTest {
    private val env = Environment(RuntimeEnvironment.getApplication())
    private val dir = env.store.getFilesDirPath()
    /**
     * day(offset) is today's date shifted by whole days and formatted as yyyy-MM-dd, the same date
     * part the file names use.
     */
    private fun day(offset: Int) = DateTime().plusSeconds(offset * 24 * 60 * 60).format("yyyy-MM-dd")

    @After
    fun reset() {
        LogSettings.getAppenders().forEach { LogSettings.removeAppender(it) }
        LogSettings.setLevel(LogLevel.INFO)
    }

    @Test
    fun fileLoggingAppendsLinesAtOrAboveTheLevelToTodaysFile() {
        // The DEBUG level lets debug and warn through but drops trace, so the file gets exactly
        // two lines.
        val file = LogFileRotator("TEST", env).enableFileLogging(LogLevel.DEBUG)
        val log = LoggerFactory.getLogger("T")
        log.debug { "first" }
        log.trace { "hidden" }
        log.warn("tag") { "second" }

        val path = "$dir/TEST_${day(0)}.txt"
        assertEquals(path, file.absolutePath2)
        val lines = File(path).readLines()
        assertEquals(2, lines.size)
        assertTrue(lines[0], lines[0].endsWith(" DEBUG: [T] first"))
        // The tag comes before the message text and after the bracketed logger name.
        assertTrue(lines[1], lines[1].endsWith(" WARN: [T] tag second"))
        assertEquals(listOf(path), LogFileRotator("TEST", env).listLogFiles())
    }

    @Test
    fun rotatorDeletesItsFilesOlderThanSevenDaysAndListsTheRest() {
        val old = File(dir, "TEST_${day(-8)}.txt").apply { writeText("") }
        val recent = File(dir, "TEST_${day(-6)}.txt").apply { writeText("") }
        // A file with another prefix is left alone even at 30 days old.
        val other = File(dir, "OTHER_${day(-30)}.txt").apply { writeText("") }

        // By the time listing returns, the eight-day-old file is gone and only the six-day-old one
        // is listed.
        assertEquals(listOf(recent.absolutePath), LogFileRotator("TEST", env).listLogFiles())
        assertFalse(old.exists())
        assertTrue(other.exists())
        // With no file of its prefix, the rotator lists today's path.
        assertEquals(listOf("$dir/NONE_${day(0)}.txt"), LogFileRotator("NONE", env).listLogFiles())
    }

    @Test
    fun localFileAppendsLinesAndWriteTextReplaces() {
        val file = env.store.createFile("local", ".txt")
        file.appendLine("a")
        file.appendLine("b")
        assertEquals("a\nb\n", file.readText())
        // writeText replaces the whole content, while appendLine adds a newline after each line.
        file.writeText("c")
        assertEquals("c", file.readText())
    }
}
