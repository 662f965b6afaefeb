package ticketing

import kotlinx.serialization.KSerializer
import ticketing.error.TicketingError

/**
 * Builds a LibResult through its private constructor (LibResult has no factory of its own); the
 * serializer is set for a non-null value, as toJson needs it.
 */
@Suppress("UNCHECKED_CAST")
internal fun <T> libResult(value: T?, error: TicketingError?, serializer: KSerializer<T>?): LibResult<T> {
    val constructor = LibResult::class.java.declaredConstructors.first { it.parameterCount == 2 }
    constructor.isAccessible = true
    val result = constructor.newInstance(value, error) as LibResult<T>
    if (serializer != null) result.valueSerializer = serializer
    return result
}
