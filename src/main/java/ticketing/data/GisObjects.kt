/*
 * Serializable wrapper that carries a list of map areas.
 */
package ticketing.data

import kotlinx.serialization.Serializable

@Serializable
class GisObjects(
    val areas: List<GisArea>
)
