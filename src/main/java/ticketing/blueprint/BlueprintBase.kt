package ticketing.blueprint

import kotlinx.serialization.Serializable

/**
 * Abstract, so it cannot be created directly: the members that parent and child blueprints share.
 */
@Serializable
abstract class BlueprintBase {
    abstract val efaId: String?
    abstract val description: Map<String, String>?
    abstract val name: String?
    abstract val shortDescription: Map<String, String>?
    abstract val jpOnly: Boolean
}
