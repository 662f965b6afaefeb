/*
 * Logger that passes each call to a LoggerFactory logger of the same name. For every level except
 * trace, it also records a formatted copy of the message as a notification on an EventLog. The
 * recorded copy calls the message lambda on its own, apart from the delegate, so recorded calls
 * can run that lambda twice. withName creates child loggers that share the same recorder.
 */
package logging

import app.logging.LoggerFactory
import app.navigation.EventLog
import logging.LogFormatter.formatMessage
import logging.LogFormatter.formatMessageWithCause
import logging.LogFormatter.formatTaggedMessage

internal class LoggerImpl(private val name: String, private val recorder: EventLog) : Logger {


    //not for recording
    private val delegate = LoggerFactory.getLogger(name)

    override fun debugTagged(tag: String, msg: () -> String) {

        delegate.debugTagged(tag, msg)
        recorder.addNotification(formatTaggedMessage(name, tag, msg))
    }

    override fun traceTagged(tag: String, msg: () -> String) {
        delegate.traceTagged(tag, msg)
    }

    override fun error(e: Throwable?, msg: () -> String) {
        delegate.error(e, msg)
        // The recorded line appends the cause chain as text, while the delegate gets the throwable
        // as a separate argument.
        recorder.addNotification(formatMessageWithCause(name, msg, e))
    }

    override fun infoTagged(tag: String, msg: () -> String) {
        delegate.infoTagged(tag, msg)
        recorder.addNotification(LogFormatter.formatTaggedMessage(name, tag, msg))
    }

    /**
     * Like traceTagged, this goes only to the delegate and is never recorded.
     */
    override fun trace(msg: () -> String) = delegate.trace(msg)

    override fun warn(msg: () -> String) {
        delegate.warn(msg)
        recorder.addNotification(formatMessage(name, msg))
    }

    override fun warn(tag: String, msg: () -> String) {
        delegate.warn(tag, msg)
        recorder.addNotification(formatTaggedMessage(name, tag, msg))
    }

    override fun debug(msg: () -> String) {
        delegate.debug(msg)
        recorder.addNotification(formatMessage(name, msg))
    }

    override fun info(msg: () -> String) {
        delegate.info(msg)
        recorder.addNotification(formatMessage(name, msg))
    }


    /**
     * An empty current name is replaced outright. Otherwise the two names are joined with a space,
     * so "Net" followed by "Http" gives "Net Http".
     */
    override fun withName(name: String): Logger {
        return if (this.name.isEmpty()) LoggerImpl(name, recorder) else {
            LoggerImpl("${this.name} ${name}", recorder)
        }
    }
}
