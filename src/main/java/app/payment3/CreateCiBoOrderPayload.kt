/*
 * Holds the body of an order request as a serializable value whose fields are all optional and
 * private, so code outside the class reads them only through serialization or the string form
 * below.
 */
package app.payment3

import kotlinx.serialization.Serializable
import ticketing.UpperCaseApi

/**
 * Each constructor argument defaults to null, so a caller names only the fields a request needs,
 * for example isCancel = true together with an orderId.
 */
@Serializable
@UpperCaseApi
internal data class CreateCiBoOrderPayload(
    private val isCancel: Boolean? = null,
    private val payId: String? = null,
    private val subjectId: String? = null,
    private val orderId: String? = null,
    private val client : String? = null,
    private val payPalRequestId: String? = null,
    private val voucher : String? = null,
    private val numAdults: Int? = null,
    private val numChildren: Int? = null,
    private val numBikes: Int? = null,
) {

    // Printed under the short model name "Payload"
    override fun toString(): String =
        "Payload(isCancel=$isCancel, payId=$payId, subjectId=$subjectId, orderId=$orderId, client=$client" +
            ", payPalRequestId=$payPalRequestId, voucher=$voucher, numAdults=$numAdults, numChildren=$numChildren" +
            ", numBikes=$numBikes)"
}
