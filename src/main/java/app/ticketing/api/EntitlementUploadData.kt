/*
 * Describes an upload of images, with optional ticket data and annotation text, decoded from JSON
 * through the shared lenient configuration.
 */
package app.ticketing.api

import app.ticketing.data.personalization.TicketEntitlementFileType
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import ticketing.JsonConfigs.lenientJson

@Serializable
data class EntitlementUploadData(
    val images: List<Image>,
    val ticket: TicketData? = null,
    val annotationValue: String? = null,
) {
    companion object {
        /**
         * The target type is nullable, so the JSON literal null yields null, while malformed input
         * makes the decoder throw instead of returning null.
         */
        fun fromJson(string: String): EntitlementUploadData? {
            val x = lenientJson
            return x.decodeFromString<EntitlementUploadData?>(string)
        }
    }

    @Serializable
    data class Image(val data: String, val mimeType: TicketEntitlementFileType)

    @Serializable
    data class TicketData(
        val key: String,
        val name: String,
        val tariff: String,
    )
}
