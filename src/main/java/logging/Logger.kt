/*
 * Logging contract in which every message is a lambda, built only if an implementation invokes it.
 * Tagged debug and info, and verbose, forward to the Tagged methods; tagged warn has no default,
 * and withTag forwards to withName.
 */
package logging

/** Navigation's logger; [LoggerImpl] writes to the app logger and to the navigation record. */
interface Logger {
    fun trace(msg: () -> String)
    fun traceTagged(tag: String, msg: () -> String)
    fun verbose(tag: String, msg: () -> String) = traceTagged(tag, msg)
    fun debug(msg: () -> String)
    fun debug(tag: String, msg: () -> String) = debugTagged(tag, msg)
    fun debugTagged(tag: String, msg: () -> String)
    fun info(msg: () -> String)
    fun info(tag: String, msg: () -> String) = infoTagged(tag, msg)
    fun infoTagged(tag: String, msg: () -> String)
    fun warn(msg: () -> String)
    fun warn(tag: String, msg: () -> String)
    fun error(e: Throwable?, msg: () -> String)
    fun withName(name: String): Logger
    fun withTag(name: String): Logger = withName(name)
}
