/*
 * Defines a serializable BelteriaError with a caller-given code and message and a constant tag,
 * and encodes itself to JSON through JsonWithModule.
 */
package app.error

import app.device.JsonWithModule
import kotlinx.serialization.Required
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * SerialName sets the type name written when this is encoded polymorphically as a BelteriaError.
 */
@Serializable
@SerialName("net.belteria.common.error.CommonError")
class CommonError(
    override val code: Int,
    override val message: String
): BelteriaError() {

    // Fixed value, but still always written and required when reading
    @Required
    override val tag: String = "net.belteria.common"

    override fun toJson() = JsonWithModule.encodeToString(CommonError.serializer(), this)
}
