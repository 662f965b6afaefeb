package model

import kotlinx.serialization.Serializable

/** The station details of a coordinate's info. */
@Serializable
data class PaymentMethod(val id: String? = null, val name: String? = null)
