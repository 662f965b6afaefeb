package app.controller

import app.checkin.CheckInPayload
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The fixed serial names keep the serialized form the same if these classes are renamed or moved.
 */
@Serializable
@SerialName("net.belteria.cibo.CheckInData")
data class CheckInData(
    val stop: Stop,
    val numAdults: Int,
    val numChildren: Int,
    val numAnimals: Int,
    val numBikes: Int,
    val firstClass: Boolean,
    val discountCard: String? = null,
    val existingTicket: ExistingTicket? = null,
    val passengers: List<Passenger>? = null,
    val commonOptions: List<CommonOption>? = null
) {
    @Serializable
    @SerialName("net.belteria.cibo.CheckInData.Passenger")
    data class Passenger(
        val attributeKey: String,
        val num: Int,
        val usage: Int,
        val existingTickets: List<ExistingTicket>?
    )

    @Serializable
    @SerialName("net.belteria.cibo.CheckInData.ExistingTicket")
    data class ExistingTicket(
        val ticketName: String?,
        val ticketId: String?,
        val areaNumber: String?,
        val validFrom: String?,
        val validTo: String?,
        val commonOptions: List<CommonOption>?
    )

    fun toPayload(baseCommonOptions: List<app.checkin.CommonOption>): CheckInPayload {
        /**
         * The coordinate is sent only when both lat and lon are set. A stop with just one of them
         * gets an empty list.
         */
        val coord = if (stop.lat != null && stop.lon != null) listOf(app.geo.Coordinate(stop.lat, stop.lon)) else emptyList()
        /**
         * A null passenger list stays null in the payload rather than becoming empty.
         */
        val payloadPassengers = passengers?.map {
            CheckInPayload.Passenger(
                attributeKey = it.attributeKey,
                num = it.num,
                usage = it.usage,
                existingTickets = it.existingTickets?.map { t ->
                    CheckInPayload.ExistingTicket(
                        ticketName = t.ticketName,
                        ticketId = t.ticketId,
                        areaNumber = t.areaNumber,
                        validFrom = app.device.DateTimeCodec.parse(t.validFrom ?: ""),
                        validTo = app.device.DateTimeCodec.parse(t.validTo ?: ""),
                        commonOptions = t.commonOptions?.map { co -> app.checkin.CommonOption(co.key, co.value) }
                    )
                }
            )
        }
        val payloadCommonOptions = commonOptions?.map { app.checkin.CommonOption(it.key, it.value) }
        /**
         * baseCommonOptions come first, followed by this object's own options, with no
         * de-duplication. fromPayload keeps the merged list, so running its result through
         * toPayload again adds baseCommonOptions a second time.
         */
        return CheckInPayload(
            numAdults = numAdults,
            numChildren = numChildren,
            numBikes = numBikes,
            numAnimals = numAnimals,
            stop = stop.name,
            stopId = stop.globalId,
            coord = coord,
            firstClass = firstClass,
            discountCard = discountCard,
            passengerData = payloadPassengers,
            commonOptions = baseCommonOptions + (payloadCommonOptions ?: emptyList())
        )
    }

    companion object {
        /**
         * existingTicket is left null here, and toPayload never reads it. Only the first
         * coordinate of the payload is kept.
         */
        fun fromPayload(payload: CheckInPayload): CheckInData {
            return CheckInData(
                stop = Stop(
                    name = payload.stop,
                    globalId = payload.stopId,
                    lat = payload.coord.firstOrNull()?.lat,
                    lon = payload.coord.firstOrNull()?.lon
                ),
                numAdults = payload.numAdults,
                numChildren = payload.numChildren,
                numAnimals = payload.numAnimals,
                numBikes = payload.numBikes,
                firstClass = payload.firstClass,
                discountCard = payload.discountCard,
                commonOptions = payload.commonOptions?.map { CommonOption(it.key, it.value) },
                passengers = payload.passengerData?.map { p ->
                    Passenger(
                        attributeKey = p.attributeKey,
                        num = p.num,
                        usage = p.usage,
                        existingTickets = p.existingTickets?.map { es ->
                            ExistingTicket(
                                ticketName = es.ticketName,
                                ticketId = es.ticketId,
                                areaNumber = es.areaNumber,
                                validFrom = es.validFrom?.let { app.device.DateTimeCodec.format(it) },
                                validTo = es.validTo?.let { app.device.DateTimeCodec.format(it) },
                                commonOptions = es.commonOptions?.map { co -> CommonOption(co.key, co.value) }
                            )
                        }
                    )
                }
            )
        }
    }
}
