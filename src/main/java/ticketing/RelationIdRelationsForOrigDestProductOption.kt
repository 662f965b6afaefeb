/*
 * Defines a serializable product option keyed "RelationId", whose initial and current values are
 * relation records. By default it is visible, enabled, non-optional and not fixed. The relations
 * on offer are kept in a separate mutable list, and setActualData lets callers of the option
 * interface assign the current value untyped.
 */
package ticketing

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import ticketing.data.RelationForOrigDest

@Serializable
@SerialName("net.belteria.ticketing.RelationIdRelationsForOrigDestProductOption")
data class RelationIdRelationsForOrigDestProductOption( override val optionKey: String = "RelationId",
                                                        override val optionSubType: String = "RelationsForOrigDest",
                                                        override val isFixed: Boolean = false,
                                                        override val isVisible: Boolean = true,
                                                        override val isOptional: Boolean = false,
                                                        override var isEnabled: Boolean = true,
                                                        override val initialData: RelationForOrigDest? = null,
                                                        override var actualData: RelationForOrigDest? = null,
                                                        var availableDataList: List<RelationForOrigDest> = listOf()
    ) : ProductOption {
    /**
     * The cast throws ClassCastException for a non-null value that is not a RelationForOrigDest,
     * while null clears the current value.
     */
    override fun setActualData(data: Any?) {
        actualData = data as RelationForOrigDest?
    }
}
