/*
 * Models an order request for JSON decoding; every field is nullable and defaults to null, so keys
 * absent from the input decode as null, and the companion decodes text with the shared
 * capitalizedJson configuration.
 */
package ticketing.shop

import kotlinx.serialization.Serializable
import ticketing.JsonConfigs
import ticketing.UpperCaseApi

@Serializable
@UpperCaseApi
data class CreateCiBoOrderPayload(
    val isCancel: Boolean? = null,
    val payId: String? = null,
    val subjectId: String? = null,
    val orderId: String? = null,
    val client: String? = null,
    val payPalRequestId: String? = null,
    val numAdults: Int? = null,
    val numChildren: Int? = null,
    val numBikes: Int? = null,
    val voucher: String? = null,
) {
    companion object {
        /** Parses [str], returning null if it cannot be decoded. */
        fun decodeFromString(str: String): CreateCiBoOrderPayload? {
            // runCatching turns any failure during decoding, such as malformed JSON or a value of
            // the wrong type, into null instead of throwing.
            return runCatching<CreateCiBoOrderPayload> {
                JsonConfigs.capitalizedJson.decodeFromString(CreateCiBoOrderPayload.serializer(), str)
            }.getOrNull()
        }
    }
}
