package ticketing.blueprint

import kotlinx.serialization.Serializable

/**
 * Abstract with no properties, so it cannot be created directly.
 */
@Serializable
abstract class BlueprintBase
