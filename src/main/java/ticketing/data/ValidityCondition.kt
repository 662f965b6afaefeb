package ticketing.data

import kotlinx.serialization.Serializable

/** The condition under which a ticket is valid: the kind of check and the tickets it names. */
@Serializable
data class ValidityCondition(
    val type: String? = null,
    val ticketIds: List<String>? = null,
)
