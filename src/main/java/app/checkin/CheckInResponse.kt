/*
 * Describes a check-in result: a QR code string, a trip id, a validity window whose two timestamps
 * go through Iso8601DateTimeSerializer, and tariff scope data with optional holder details.
 */
package app.checkin

import app.device.DateTime
import app.device.Iso8601DateTimeSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Holder, Dob and Gender default to null and may be absent, but any other missing key makes
 * decoding fail.
 */
@Serializable
@SerialName("net.belteria.cibo.http.models.CheckIn.Response")
data class CheckInResponse(
    @SerialName("QrCode") val qrCode : String,
    @SerialName("TripId") val tripId : String,
    @SerialName("ValidFrom") @Serializable(with = Iso8601DateTimeSerializer::class) val validFrom : DateTime,
    @SerialName("ValidTo") @Serializable(with = Iso8601DateTimeSerializer::class) val validTo : DateTime,
    @SerialName("Holder") val holder : String? = null,
    @SerialName("Dob") val dob : String? = null,
    @SerialName("Gender") val gender : String? = null,
    @SerialName("TariffScopeArea") val tariffScopeArea: String,
    @SerialName("TariffScope") val tariffScope: List<String>
) {
    /**
     * Prints every property under the short label Response.
     */
    override fun toString(): String =
        "Response(qrCode=$qrCode, tripId=$tripId, validFrom=$validFrom, validTo=$validTo, holder=$holder" +
            ", dob=$dob, gender=$gender, tariffScopeArea=$tariffScopeArea, tariffScope=$tariffScope)"
}
