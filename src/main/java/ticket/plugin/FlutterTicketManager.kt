package ticket.plugin

import app.ticketing.api.EntitlementUploadData
import io.flutter.plugin.common.MethodChannel
import ticketing.Product
import ticketing.data.DefaultProductDataForm
import ticketing.shop.CreateCiBoOrderPayload
import ticketing.shop.CreateOrderResultPayload
import ticketing.shop.CreditMyTicket

/**
 * Each handler parses one JSON argument, passes it to manager and replies to Dart with the
 * returned object's JSON.
 */
class FlutterTicketManager() {

    private suspend fun deleteFavouriteProduct(productJson: String?, result: MethodChannel.Result) {
        // A null argument is parsed as an empty string, so absent JSON takes the same path as any
        // input fromJson rejects.
        val product = Product.fromJson(productJson ?: "")
        if (product == null) {
            // Dart receives an empty string when the input could not be parsed, while a missing
            // manager yields null from the call below, so the caller can tell the two apart.
            result.success("")
            return
        }
        val ret = manager?.deleteFavouriteProduct(product)
        // Flutter expects MethodChannel replies on the platform main thread, so the reply is
        // posted there once the suspending call returns.
        activity?.runOnUiThread { result.success(ret?.toJson()) }
    }

    private suspend fun saveExternalProduct(productJson: String?, userId: Long, result: MethodChannel.Result) {
        val product = Product.fromJson(productJson ?: "")
        if (product == null) {
            result.success("")
            return
        }
        val ret = manager?.saveExternalProduct(product, userId)
        activity?.runOnUiThread { result.success(ret?.toJson()) }
    }

    private suspend fun sendCreateCiBoOrderPayload(orderPayloadJson: String?, result: MethodChannel.Result) {
        val orderPayload = CreateCiBoOrderPayload.fromJson(orderPayloadJson ?: "")
        if (orderPayload == null) {
            result.success("")
            return
        }
        val ret = manager?.sendCreateCiBoOrderPayload(orderPayload)
        activity?.runOnUiThread { result.success(ret?.toJson()) }
    }

    private suspend fun sendCreateOrderResultPayload(
        resultPayloadJson: String?,
        result: MethodChannel.Result
    ) {
        val orderResultPayload = CreateOrderResultPayload.fromJson(resultPayloadJson ?: "")
        if (orderResultPayload == null) {
            result.success("")
            return
        }
        val ret = manager?.sendCreateOrderResultPayload(orderResultPayload)
        activity?.runOnUiThread { result.success(ret?.toJson()) }
    }

    private suspend fun uploadTicketEntitlement(entitlementJson: String?, result: MethodChannel.Result) {
        val entitlementUploadData = EntitlementUploadData.fromJson(entitlementJson ?: "")
        if (entitlementUploadData == null) {
            result.success("")
            return
        }
        val ret = manager?.uploadTicketEntitlement(entitlementUploadData)
        activity?.runOnUiThread { result.success(ret?.toJson()) }
    }

    private suspend fun validateProduct(
        productJson: String?,
        doRemote: Boolean,
        withPaymentForm: Boolean,
        result: MethodChannel.Result
    ) {
        val product = Product.fromJson(productJson ?: "")
        if (product == null) {
            result.success("")
            return
        }
        val ret = manager?.validateProduct(product, doRemote, withPaymentForm)
        activity?.runOnUiThread { result.success(ret?.toJson()) }
    }

    private suspend fun validateProductDataForm(dataFormJson: String?, result: MethodChannel.Result) {
        val dataForm = DefaultProductDataForm.fromJson(dataFormJson ?: "")
        if (dataForm == null) {
            result.success("")
            return
        }
        val ret = manager?.validateProductDataForm(dataForm)
        activity?.runOnUiThread { result.success(ret?.toJson()) }
    }

    private suspend fun getProductFromCredit(creditTicketJson: String?, result: MethodChannel.Result) {
        val creditTicket = CreditMyTicket.fromJson(creditTicketJson ?: "")
        if (creditTicket == null) {
            result.success("")
            return
        }
        val ret = manager?.getProductFromCredit(creditTicket)
        activity?.runOnUiThread { result.success(ret?.toJson()) }
    }
}
