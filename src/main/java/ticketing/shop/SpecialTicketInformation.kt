/*
 * Carries optional extra ticket details for serialization; each field defaults to null, so absent
 * keys decode as null.
 */
package ticketing.shop

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Property licensePlate maps to the serialized key Numberplate.
 */
@Serializable
@SerialName("net.belteria.ticketing.data.shop.SpecialTicketInformation")
data class SpecialTicketInformation(

    @SerialName("ParkingPlace")
    val parkingPlace: String? = null,

    @SerialName("Numberplate")
    val licensePlate: String? = null,

    @SerialName("RequiredTicketClass")
    val requiredTicketClass: String? = null,

    @SerialName("RequiredTicketNumber")
    val requiredTicketNumber: String? = null,

    @SerialName("Municipality")
    val municipality: String? = null,

) {
    companion object
}
