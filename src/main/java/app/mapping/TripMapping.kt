/*
 * Offsets a new DateTime by the configuration's version in seconds.
 */
package app.mapping

import app.config.Configuration
import app.device.DateTime

fun Configuration.toTrip(): DateTime
        = DateTime().plusSeconds(version ?: 0)
