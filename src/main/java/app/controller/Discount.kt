/*
 * Serializable discount whose JSON keys are capitalized: "Type" and "Amount".
 */
package app.controller

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Discount(
    @SerialName("Type")
    val type: String,
    @SerialName("Amount")
    val amount: Double
) {

}
