/*
 * Holds either a value or an error and writes them as one JSON object, with a "value" or "error"
 * key present only for the part that is non-null.
 */
package ticketing

import ticketing.error.TicketingError
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.buildJsonObject

@Serializable
@SerialName("net.belteria.ticketing.LibResult")
class LibResult<T> private constructor(private val value: T?, private val error: TicketingError?) {

    /**
     * This must be assigned before toJson is called with a non-null value, or reading it throws.
     */
    lateinit var valueSerializer: KSerializer<T>

    fun hasError() = error != null

    fun getError(): TicketingError? = error
    fun getValue() = value

    fun toJson(): String = buildJsonObject {
        if (value != null) put("value", JsonConfigs.lenientJson.encodeToJsonElement(valueSerializer, value))
        if (error != null) put("error", JsonConfigs.lenientJson.encodeToJsonElement(TicketingError.serializer(), error))
    }.toString()
}
