/*
 * Returns a random version-4 UUID in its standard 36-character hyphenated form.
 */
package app.device

import java.util.UUID

fun generate(): String = UUID.randomUUID().toString()
