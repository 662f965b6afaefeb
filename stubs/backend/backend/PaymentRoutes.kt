// Stand-in for the payment (billing) backend under /Payment/Customer/, written from the payment plugin's
// requests: plain, state in memory per bearer token, and it answers unpaid. A customer has no payment
// method on file until the provider flow behind the redirect URL has run (GET …/Flow/{provider}, what the
// customer's browser would open), and Confirm activates a provider only after that flow.
// Wire format as the plugin's prettyJson writes it: PascalCase keys, enums as ordinals.
package backend

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

class PaymentRoutes : Routes("/Payment/Customer/") {
    private class PayMethod(val id: String, val paymentMethod: Int, var favorite: Boolean = false)
    private class Provider(var status: Int, var paymentMethod: Int = 0, val methods: MutableList<PayMethod> = mutableListOf())

    /** Providers per bearer token; flow sessions lead back to the token and provider they were made for. */
    private val customers = mutableMapOf<String, MutableMap<String, Provider>>()
    private val sessions = mutableMapOf<String, Pair<String, String>>()
    private var nextId = 1

    override fun handle(request: Request): Response = synchronized(this) { answer(request) }

    private fun answer(request: Request): Response {
        val path = request.path.removePrefix(prefix).split('/')
        if (path[0] == "Flow") return runFlow(request.query["session"], path.getOrNull(1))
        val token = request.bearer?.takeIf { it.isNotEmpty() } ?: return Response.text(401, "Bearer token required")
        val providers = customers.getOrPut(token) { linkedMapOf() }
        val body = if (request.method == "POST") request.json().jsonObject else JsonObject(emptyMap())
        val name = path.getOrNull(1)
        return when ("${request.method} ${path[0]}") {
            "GET PaymentInfosV2" -> ok(
                "Address" to JsonNull,
                "AllCustomerResults" to buildJsonArray { providers.forEach { (n, p) -> add(customerResult(n, p)) } },
                "PaymentAgreementInfos" to buildJsonArray {},
                "Error" to JsonNull,
            )
            "GET Tokenize" -> {
                providers.getOrPut(name!!) { Provider(NEW) }
                ok("UnknownPaymentProvider" to false, "RedirectUrl" to flowUrl(request, token, name),
                    "RequiresDob" to false, "Success" to true)
            }
            "POST Update" -> {
                val provider = providers.getOrPut(name!!) { Provider(NEW) }
                body["PaymentMethod"]?.takeIf { it != JsonNull }?.let { provider.paymentMethod = it.jsonPrimitive.int }
                providerReply(false, flowUrl(request, token, name), true)
            }
            "POST Confirm" -> {
                val provider = providers[name]
                val ready = provider != null && provider.methods.isNotEmpty()
                if (ready) provider!!.status = ACTIVE
                ok("UnknownPaymentProvider" to (provider == null), "Success" to ready)
            }
            "POST Reactivate" -> {
                val provider = providers[name] ?: return providerReply(true, null, false)
                if (provider.methods.isEmpty()) return providerReply(false, flowUrl(request, token, name!!), false)
                provider.status = ACTIVE
                providerReply(false, null, true)
            }
            "POST DeletePaymethodId" -> {
                val id = body.string("PaymethodId")
                val removed = providers[body.string("ProviderName")]?.methods?.removeAll { it.id == id } == true
                ok("Success" to removed, "Error" to if (removed) JsonNull else failure("DeletePaymethodId", "Unknown pay method $id"))
            }
            "POST FavourPaymethod" -> {
                val id = body.string("PaymethodId")
                val methods = providers[body.string("ProviderName")]?.methods.orEmpty()
                val found = methods.any { it.id == id }
                if (found) methods.forEach { it.favorite = it.id == id }
                ok("Success" to found, "Error" to if (found) JsonNull else failure("FavourPaymethod", "Unknown pay method $id"))
            }
            else -> Response.text(404, "No route for ${request.method} ${request.path}")
        }
    }

    /** The customer completes the provider's page: a pay method is on file from now on. */
    private fun runFlow(session: String?, name: String?): Response {
        val (token, providerName) = sessions.remove(session) ?: return Response.text(404, "Unknown session")
        if (providerName != name) return Response.text(404, "Session is for another provider")
        val provider = customers.getValue(token).getValue(providerName)
        provider.methods += PayMethod("pm-${nextId++}", provider.paymentMethod)
        return Response.text(200, "Payment method saved for $providerName")
    }

    private fun flowUrl(request: Request, token: String, provider: String): String {
        val session = "s${nextId++}"
        sessions[session] = token to provider
        return "http://${request.headers["host"]}${prefix}Flow/$provider?session=$session"
    }

    private fun customerResult(name: String, p: Provider) = buildJsonObject {
        put("PaymentProvider", name)
        put("Active", p.status == ACTIVE)
        put("CustomerResult", buildJsonObject {
            put("Status", p.status); put("StatusDate", JsonNull); put("Balance", 0.0)
            put("PaymentMethod", p.paymentMethod); put("PaymentMethodLabel", JsonNull)
            put("CustomerId", name); put("PairingKey", JsonNull)
            put("Paymethods", buildJsonArray {
                p.methods.forEach { m ->
                    add(buildJsonObject {
                        put("PaymethodId", m.id); put("IsSettlement", false); put("IsFavorite", m.favorite)
                        put("PaymethodLabel", m.id); put("Status", p.status); put("PaymentMethod", m.paymentMethod)
                    })
                }
            })
            put("IntegratedPaymentPossible", false); put("Error", JsonNull)
        })
    }

    private fun providerReply(unknown: Boolean, redirectUrl: String?, success: Boolean) = ok(
        "UnknownPaymentProvider" to unknown, "RedirectUrl" to redirectUrl,
        "HttpRedirect" to (redirectUrl != null), "RequiresDob" to false, "Success" to success,
    )

    private fun failure(subject: String, message: String) =
        buildJsonObject { put("Subject", subject); put("Message", message); put("MessageId", 404) }

    private fun JsonObject.string(key: String) = (get(key) as? JsonPrimitive)?.takeIf { it.isString }?.content

    private fun ok(vararg fields: Pair<String, Any?>) = Response.json(200, JsonObject(fields.associate { (k, v) ->
        k to when (v) {
            is JsonElement -> v
            is Boolean -> JsonPrimitive(v)
            is String -> JsonPrimitive(v)
            else -> JsonNull
        }
    }))

    private companion object {
        const val NEW = 1
        const val ACTIVE = 2
    }
}
