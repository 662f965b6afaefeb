/*
 * Holds the decoded ticket id, its only field, as used by MunicipalityStopsResponse.
 */
package app.ticketing.efa

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("app.ticketing.http.model.efa.MunicipalityTicketInfo")
internal class MunicipalityTicketInfo(
    val id: String,
)
