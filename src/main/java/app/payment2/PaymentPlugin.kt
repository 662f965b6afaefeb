/*
 * Bridges the Flutter channel "payment_plugin" to a PaymentManager: each incoming method name
 * picks a branch that parses the string payload into a request, calls the manager and replies with
 * the response converted by toMessage. "init" must run before any call that touches the manager,
 * since that lateinit field is set only there. Manager operations run as coroutines in a
 * main-thread scope that is cancelled when the plugin detaches, while the simple calls answer
 * directly.
 */
package app.payment2

import android.content.Context
import app.payment.ConfirmProviderRequest
import app.payment.DeletePaymethodIdRequest
import app.payment.FavourPaymentMethodRequest
import app.payment.PaymentInfoRequest
import app.payment.ReactivateProviderRequest
import app.payment.TokenizeRequest
import app.payment.UpdateProviderRequest
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import payment.PaymentManager
import payment.PaymentManagers

class PaymentPlugin : FlutterPlugin, MethodCallHandler {
    private lateinit var channel: MethodChannel
    /**
     * MainScope dispatches launched handlers on the Android main thread, so every reply is sent
     * from that thread.
     */
    private val scope = MainScope()

    private lateinit var context: Context
    private lateinit var paymentManager: PaymentManager

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "payment_plugin")
        channel.setMethodCallHandler(this)
        context = flutterPluginBinding.applicationContext
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
        // Only the children are cancelled, so the scope itself stays usable if the plugin is
        // attached to an engine again.
        scope.coroutineContext.cancelChildren()
    }

    override fun onMethodCall(call: MethodCall, result: Result) {
        when (call.method) {
            "version" -> result.success(
                "{\n  \"number\": \"0.0.11\",\n  \"commitHash\": \"8a929780ae0d250ad6f93fc5d144e5199a1a8547\",\n  \"shortCommitHash\": \"8a92978\",\n  \"timestamp\": \"2024-07-25T12:14:42+02:00\"\n}"
            )
            "getLogFilePaths" -> result.success(PaymentManagers.getLogFilePaths(paymentManager))
            "init" -> {
                // The whole "data" string goes to the configuration parser; a missing argument
                // fails at the non-null assertion in requireData.
                val configuration = PaymentManager.Configuration.parse(call.requireData())
                // Calling init again replaces the manager used by every later call.
                paymentManager = PaymentManagers.createPaymentManager(
                    context,
                    configuration
                )
                result.success(null)
            }

            "setToken" -> {
                // This throws UninitializedPropertyAccessException if init has not run yet.
                paymentManager.token = call.requireData()
                result.success(null)
            }

            "getPaymentInfo" -> scope.launch {
                // Parsing and the manager call both run inside the launched coroutine, so
                // onMethodCall returns before the reply is sent.
                val request = PaymentInfoRequest.parse(call.requireData())
                // The reply is sent only after the manager call has completed.
                result.success(paymentManager.getPaymentInfo(request).toMessage())
            }

            "deletePaymethodId" -> scope.launch {
                val request = DeletePaymethodIdRequest.parse(call.requireData())
                result.success(paymentManager.deletePaymethodId(request).toMessage())
            }

            "favourPaymentMethod" -> scope.launch {
                val request = FavourPaymentMethodRequest.parse(call.requireData())
                result.success(paymentManager.favourPaymentMethod(request).toMessage())
            }

            "getTokenizeUrl" -> scope.launch {
                val request = TokenizeRequest.parse(call.requireData())
                result.success(paymentManager.getTokenizeUrl(request).toMessage())
            }

            "updateProvider" -> scope.launch {
                val request = UpdateProviderRequest.parse(call.requireData())
                result.success(paymentManager.updateProvider(request).toMessage())
            }

            "reactivateProvider" -> scope.launch {
                val request = ReactivateProviderRequest.parse(call.requireData())
                result.success(paymentManager.reactivateProvider(request).toMessage())
            }

            "confirmProvider" -> scope.launch {
                val request = ConfirmProviderRequest.parse(call.requireData())
                result.success(paymentManager.confirmProvider(request).toMessage())
            }

            else -> result.notImplemented()
        }
    }

    // Every call carries its payload as a string under the "data" argument.
    private fun MethodCall.requireData() = argument<String>("data")!!
}
