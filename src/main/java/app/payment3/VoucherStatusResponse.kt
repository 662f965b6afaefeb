package app.payment3

import app.device.DateTime
import app.device.Iso8601DateTimeSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import ticketing.http.ApiResponse
import http.ResponseError
import ticketing.shop.Voucher

@Serializable
data class VoucherStatusResponse(
    @SerialName("TotalPrice")
    val totalPrice: Double,

    @SerialName("UsedPrice")
    val usedPrice: Double,

    @SerialName("Redeemed")
    val redeemed: Boolean,

    @SerialName("VatRate")
    val vatRate: Double,

    @SerialName("DiscountRate")
    val discountRate: Double,

    @SerialName("ValidFrom")
    @Serializable(with = Iso8601DateTimeSerializer::class)
    val validFrom: DateTime,

    @SerialName("ValidUntil")
    @Serializable(with = Iso8601DateTimeSerializer::class)
    val validUntil: DateTime,

    @SerialName("Usage")
    val usage: Int,

    @SerialName("ClientId")
    val clientId : String?,

    @SerialName("VoucherType")
    val voucherType: Int,

    @SerialName("VoucherNumber")
    val voucherNumber: String?,

    @SerialName("RedeemedBy")
    val redeemedBy: String?,

    @SerialName("Error")
    override val error: ResponseError?
) : ApiResponse {
    /**
     * Copies each field into Voucher unchanged except clientId and voucherType, which are
     * converted.
     */
    fun toDomain() = Voucher(
        totalPrice = totalPrice,
        usedPrice = usedPrice,
        redeemed = redeemed,
        vatRate = vatRate,
        discountRate = discountRate,
        validFrom = validFrom,
        validUntil = validUntil,
        usage = usage,
        clientId = clientId ?: "",
        type = Voucher.VoucherType.run { voucherType.fromIndex() },
        voucherNumber = voucherNumber,
        redeemedBy = redeemedBy,
    )
}
