/*
 * Holds one ticket's price, validity, leg range, traveller and area data as decoded from a
 * ticketing payload. With kotlinx serialization, any missing key takes the field's default, so
 * absent text becomes "", absent numbers become 0 and the dates and journeys become null. The url
 * field is read from the "URL" key, and properties goes through the custom Properties serializer.
 */
package ticketing.data

import app.device.DateTime
import app.ticketing.api.JourneyInfo
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Flags such as isShortHaul and returnsAllowed are kept as strings, not booleans. Most fields are
 * var, so a decoded ticket can be changed in place, but currency, validFrom, relationKeys,
 * properties and journeys are fixed once it is built.
 */
@Serializable
data class TicketDetail (
    var id:                       String?             = "",
    var name:                     String?             = "",
    var comment:                  String?             = "",
    @SerialName("URL")
    var url:                      String?             = "",
    val currency:                 String?             = "",
    var priceLevel:               String?             = "",
    var priceBrutto:              Double              = 0.0,
    var priceNetto:               Double              = 0.0,
    var taxPercent:               Double              = 0.0,
    var fromLeg:                  Int?                = 0,
    var toLeg:                    Int?                = 0,
    var net:                      String?             = "",
    var person:                   String?             = "",
    var travellerClass:           String?             = "",
    var timeValidity:             String?             = "",
    var validMinutes:             Int?                = 0,
    var isShortHaul:              String?             = "",
    var returnsAllowed:           String?             = "",
    var validForOneJourneyOnly:   String?             = "",
    var validForOneOperatorOnly:  String?             = "",
    var nameValidityArea:         String?             = "",
    var numberOfChanges:          Int?                = 0,
    val validFrom:                DateTime?           = null,
    var validTo:                  DateTime?           = null,
    val relationKeys:             List<RelationKey>?  = emptyList(),
    @Serializable(with = Properties.Serializer::class)
    val properties:               Properties          = Properties(),
    val journeys:                 List<JourneyInfo>?  = null) {
    // The names the tariff validators read these under.
    val areas: List<RelationKey>? get() = relationKeys
    // Both getters return the same object held by the backing field, not a copy. They have no
    // backing field of their own, so serialization skips them.
    val product: Properties get() = properties
}
