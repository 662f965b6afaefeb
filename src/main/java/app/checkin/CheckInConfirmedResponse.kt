/*
 * Serializable type with no properties, so it encodes as an empty JSON object identified only by
 * its serial name.
 */
package app.checkin

import app.device.DateTime
import app.device.Iso8601DateTimeSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("net.belteria.cibo.http.models.CheckInConfirmed.Response")
class CheckInConfirmedResponse
