/*
 * Serializable result of an update-provider call, with status flags and an optional redirect URL,
 * registered under a fixed serial name.
 */
package app.payment

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("net.belteria.payment.api.API.Customer.UpdateProvider.Response")
data class PaymentProviderResponse(
  val unknownPaymentProvider: Boolean,
  val redirectUrl: String?,
  val httpRedirect: Boolean,
  val requiresDob: Boolean,
  val success: Boolean
) {
  /**
   * Written by hand so the text starts with Response instead of the class name.
   */
  override fun toString(): String =
    "Response(unknownPaymentProvider=$unknownPaymentProvider, redirectUrl=$redirectUrl, " +
      "httpRedirect=$httpRedirect, requiresDob=$requiresDob, success=$success)"
}
