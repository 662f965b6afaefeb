package ticketing.shop

import app.device.DateTime
import app.device.Iso8601DateTimeSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * All three dates go through Iso8601DateTimeSerializer and are null when absent. The property
 * billingData is read from the key "BillingDate".
 */
@Serializable
@SerialName("net.belteria.ticketing.data.shop.SubscriptionInfo")
data class SubscriptionInfo(

    /**
     * Enddatum des Abos.
     */
    @SerialName("TerminationDate")
    @Serializable(with = Iso8601DateTimeSerializer::class)
    val terminationDate: DateTime? = null,

    /**
     * Gibt das Datum an, ab welchem der Barcode für dieses Abo gültig ist.
     */
    @SerialName("BarcodeGenerateDate")
    @Serializable(with = Iso8601DateTimeSerializer::class)
    val barcodeGenerateDate: DateTime? = null,

    /**
     * Abrechnungsdatum des Abos.
     */
    @SerialName("BillingDate")
    @Serializable(with = Iso8601DateTimeSerializer::class)
    val billingData: DateTime? = null,


    ) {
    companion object
}
