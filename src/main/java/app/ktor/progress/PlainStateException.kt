/*
 * Plain IllegalStateException subtype that carries only a message.
 */
package app.ktor.progress

class PlainStateException(message: String) : IllegalStateException(message)
