/*
 * Serializable VoucherStatus request carrying the voucher number and client name under capitalised
 * JSON keys.
 */
package app.payment3

import kotlinx.serialization.Serializable
import kotlinx.serialization.SerialName

/**
 * Request payload for VoucherStatus.
 */
@Serializable
data class VoucherStatusPayload(
    @SerialName("VoucherNumber") val voucherNumber: String,
    @SerialName("ClientName") val clientName: String,
) {
    /**
     * Prints both fields under the generic Payload label.
     */
    override fun toString(): String = "Payload(voucherNumber=$voucherNumber, clientName=$clientName)"
}
