// Stand-in for the identity/OpenID sign-in server and the account services of the personalization
// plugin (Identity, TicketShop, Idverification), below /identity. Plain sign-in: accounts, codes, tokens,
// profiles and ID-verification sessions live in memory, and every call checks the tokens this server issued.
//
// The plugin's init config points here: url = "$BACKEND/identity", oauthConfig.url = "$BACKEND/identity/oauth".
// The browser step of the login can't run here: it is the authorization endpoint, which the Dart side opens
// in a browser. Do it with a plain GET (no redirect following), naming the account in the query:
//   GET /identity/oauth/authorize?client_id=C&redirect_uri=R&code_challenge=BASE64URL(SHA256(verifier))
//       &code_challenge_method=S256&username=NAME&password=PW
// An unknown name signs up with that password. The answer is the redirect `R?code=…`; pass that code and
// the verifier to the plugin's `login`, which redeems them at the token endpoint.
// Federated activation (ticketing's federatedActivationBaseUrl = "$BACKEND/identity/Federation"): GetAuthorities
// lists the identity providers this server is federated with (the table below), for a signed-in account.
package backend

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.MessageDigest
import java.time.Instant
import java.util.Base64
import java.util.UUID

class IdentityRoutes : Routes("/identity") {
    private class Account(val id: Long, val name: String, var password: String) {
        var profileId: Long? = null
        val properties = mutableListOf<Property>()
        var status: JsonObject? = null
        var deactivated = false
    }

    private class Property(val id: Long, val key: String, var value: String)
    private class Grant(val account: Account, val clientId: String, val redirectUri: String, val challenge: String)
    private class Token(val account: Account, val clientId: String, val expiresAt: Instant)
    private class IdSession(val id: Long, val account: Account, val documentType: Int, var lastModified: Instant)

    private val accounts = mutableMapOf<String, Account>()
    private val codes = mutableMapOf<String, Grant>()
    private val accessTokens = mutableMapOf<String, Token>()
    private val refreshTokens = mutableMapOf<String, Token>()
    private val idTokens = mutableMapOf<String, Account>()
    private val idSessions = mutableMapOf<Long, IdSession>()
    private var nextId = 1L

    /** The federated identity providers (entity id to its names by language). */
    private val authorities = mapOf(
        "https://idp.uni-mannheim.example/shibboleth" to mapOf("de" to "Universität Mannheim", "en" to "University of Mannheim"),
        "https://idp.hs-heidelberg.example/shibboleth" to mapOf("de" to "Hochschule Heidelberg", "en" to "Heidelberg University of Applied Sciences"),
    )

    override fun handle(request: Request): Response = synchronized(this) {
        val path = request.path.removePrefix(prefix)
        when {
            path == "/oauth/.well-known/openid-configuration" -> discovery(request)
            path == "/oauth/authorize" -> authorize(request)
            path == "/oauth/token" && request.method == "POST" -> token(form(request))
            path == "/oauth/revoke" && request.method == "POST" -> revoke(form(request))
            else -> {
                val account = accessTokens[request.bearer]?.takeIf { it.expiresAt > Instant.now() }?.account
                    ?: return Response.text(401, "Invalid or expired access token")
                account(request, path, account)
            }
        }
    }

    private fun account(request: Request, path: String, account: Account): Response = when {
        path == "/oauth/userinfo" -> Response.json(200, buildJsonObject {
            put("sub", "${account.id}"); put("name", account.name); put("preferred_username", account.name)
        })
        path == "/Federation/GetAuthorities" -> Response.json(200, buildJsonArray {
            authorities.forEach { (entityId, names) ->
                add(buildJsonObject {
                    put("EntityId", entityId)
                    putJsonArray("DisplayNames") { names.forEach { (lang, name) -> add(buildJsonObject { put("Name", name); put("Language", lang) }) } }
                })
            }
        })
        path == "/Identity/OData/UserProfile" -> odata(listOfNotNull(account.profileId?.let { profile(account, it) }))
        path == "/Identity/Registry/CreateProfile" -> {
            val idToken = form(request)["id_token"]
            if (idTokens[idToken] !== account) error(17001, "Unknown id_token")
            else number(account.profileId ?: nextId++.also { account.profileId = it })
        }
        path == "/Identity/Registry/RefreshProfile" -> account.profileId?.let { number(it) } ?: error(17002, "No profile")
        path == "/Identity/Registry/UpdateProfile" -> {
            val body = request.json().jsonObject
            body["UserProperty"]?.jsonArray?.forEach { element ->
                val key = element.jsonObject.string("Key") ?: return@forEach
                val value = element.jsonObject.string("Value") ?: ""
                account.properties.firstOrNull { it.key == key }?.let { it.value = value }
                    ?: account.properties.add(Property(nextId++, key, value))
            }
            Response.json(200, buildJsonObject { put("Succeeded", account.profileId != null); put("SubjectId", "${account.id}") })
        }
        path.startsWith("/Identity/OData/UserProperty(") && request.method == "PATCH" -> {
            val id = path.removePrefix("/Identity/OData/UserProperty(").removeSuffix("L)").toLong()
            val property = account.properties.firstOrNull { it.id == id } ?: return Response.text(404, "No UserProperty $id")
            property.value = request.json().jsonObject.string("Value") ?: ""
            Response.empty(204)
        }
        path == "/Identity/Registry/ChangePassword" -> {
            val body = request.json().jsonObject
            val authenticated = body.string("Name") == account.name && body.string("Password") == account.password
            val newPassword = body.string("NewPassword") ?: ""
            val invalid = newPassword.length < 8
            if (authenticated && !invalid) account.password = newPassword
            Response.json(200, buildJsonObject {
                put("Succeeded", authenticated && !invalid); put("HasInvalidPassword", invalid)
                put("AuthenticationFailed", !authenticated); put("HasPwnedPassword", false)
                putJsonArray("FailedCharacterClasses") {}; put("SubjectId", "${account.id}")
            })
        }
        path == "/Identity/Registry/CanDeleteUser" -> {
            if (request.json().jsonObject["UserId"]?.jsonPrimitive?.long != account.profileId) error(17003, "Not your profile")
            else {
                val open = idSessions.values.count { it.account === account }
                Response.json(200, buildJsonObject {
                    putJsonArray("CheckResults") {
                        add(buildJsonObject {
                            put("ServiceName", "Idverification")
                            putJsonArray("PerformedChecks") {
                                add(buildJsonObject {
                                    put("Name", "OpenSessions"); put("Code", 1); put("Result", if (open > 0) 1 else 0)
                                    putJsonObject("Properties") { put("Count", "$open") }
                                })
                            }
                            put("SummaryResult", if (open > 0) 1 else 0)
                        })
                    }
                    put("SummaryResult", if (open > 0) 1 else 0)
                })
            }
        }
        path == "/Identity/Registry/Delete" -> {
            val body = request.json().jsonObject
            val ok = body.string("Name") == account.name && body.string("Password") == account.password
            if (ok) signOut(account, delete = true)
            Response.json(200, buildJsonObject {
                put("Deleted", ok); put("SubjectId", if (ok) "${account.id}" else null); put("Succeeded", ok)
            })
        }
        path == "/TicketShop/OData/UserStatus" ->
            account.status?.let { odata(listOf(it)) } ?: Response.text(404, "No customer for user ${account.id}")
        path == "/TicketShop/Customer/ConfirmMarketing" -> {
            val body = request.json().jsonObject
            val mine = body.string("SubjectId") == "${account.id}"
            if (mine) {
                val now = Instant.now().toString()
                account.status = buildJsonObject {
                    put("Id", account.id)
                    for (name in listOf("MarketResearch", "Newsletter", "Advertisement")) {
                        val given = body[name]?.jsonPrimitive?.boolean ?: false
                        put(name, given); put("${name}Confirmed", if (given) now else null)
                    }
                }
            }
            Response.json(200, buildJsonObject { put("Confirmed", mine); put("SubjectId", "${account.id}"); put("Success", mine) })
        }
        path == "/TicketShop/Customer/Deactivate" -> {
            val credentials = request.json().jsonObject["Credentials"]?.jsonObject
            val ok = credentials?.string("Name") == account.name && credentials?.string("Password") == account.password
            if (ok) signOut(account, delete = false)
            Response.json(200, buildJsonObject {
                put("Authenticated", ok); put("Deactivated", ok); put("SubjectId", "${account.id}"); put("Succeeded", ok)
            })
        }
        path == "/Idverification/Session" && request.method == "POST" -> {
            val session = IdSession(nextId++, account, request.json().jsonObject["DocumentType"]!!.jsonPrimitive.long.toInt(), Instant.now())
            idSessions[session.id] = session
            Response.json(200, buildJsonObject {
                put("Id", "${session.id}"); put("SessionUrl", "http://${request.headers["host"]}$prefix/Idverification/Verify/${session.id}")
            })
        }
        path.startsWith("/Idverification/SessionInfo/") ->
            idSession(account, path)?.let { Response.json(200, sessionInfo(it)) } ?: Response.text(404, "No such session")
        path == "/Idverification/SessionsInfo" ->
            Response.json(200, buildJsonArray { idSessions.values.filter { it.account === account }.forEach { add(sessionInfo(it)) } })
        path.startsWith("/Idverification/Session/") && request.method == "DELETE" ->
            idSession(account, path)?.let { idSessions.remove(it.id); Response.empty(204) } ?: Response.text(404, "No such session")
        else -> Response.text(404, "No route for ${request.method} ${request.path}")
    }

    private fun discovery(request: Request): Response {
        val base = "http://${request.headers["host"]}$prefix/oauth"
        return Response.json(200, buildJsonObject {
            put("issuer", base)
            // The jwks, logout, device and backchannel endpoints are advertised but not served
            // here. A request to one of them falls to the bearer check in handle. It gets 401
            // without a valid access token and 404 with one. A real provider serves what its
            // discovery document lists.
            for (name in listOf("jwks_uri" to "jwks", "authorization_endpoint" to "authorize", "token_endpoint" to "token",
                "userinfo_endpoint" to "userinfo", "end_session_endpoint" to "logout", "revocation_endpoint" to "revoke",
                "device_authorization_endpoint" to "device", "backchannel_authentication_endpoint" to "backchannel")) {
                put(name.first, "$base/${name.second}")
            }
            put("registration_endpoint", null as String?)
            putJsonArray("grant_types_supported") { add(JsonPrimitive("authorization_code")); add(JsonPrimitive("refresh_token")) }
            putJsonArray("response_types_supported") { add(JsonPrimitive("code")) }
        })
    }

    private fun authorize(request: Request): Response {
        // client_id and redirect_uri are taken as given, with no client registration to match them
        // against. A real authorization server only redirects to the URIs registered for the
        // client.
        val q = request.query
        val redirectUri = q["redirect_uri"] ?: return Response.text(400, "redirect_uri missing")
        val clientId = q["client_id"] ?: return Response.text(400, "client_id missing")
        val challenge = q["code_challenge"]?.takeIf { q["code_challenge_method"] == "S256" }
            ?: return redirect(redirectUri, "error" to "invalid_request", "state" to q["state"])
        val name = q["username"] ?: return redirect(redirectUri, "error" to "login_required", "state" to q["state"])
        val account = accounts.getOrPut(name) { Account(nextId++, name, q["password"] ?: "") }
        if (account.password != q["password"] || account.deactivated) {
            return redirect(redirectUri, "error" to "access_denied", "state" to q["state"])
        }
        val code = random()
        codes[code] = Grant(account, clientId, redirectUri, challenge)
        return redirect(redirectUri, "code" to code, "state" to q["state"])
    }

    private fun token(form: Map<String, String>): Response {
        val clientId = form["client_id"]
        // Any non-empty client_secret is accepted for any client_id. A real OAuth server checks
        // the secret against the client's registration.
        if (clientId == null || form["client_secret"].isNullOrEmpty()) return oauthError(401, "invalid_client")
        val account = when (form["grant_type"]) {
            "authorization_code" -> {
                val grant = codes.remove(form["code"]) ?: return oauthError(400, "invalid_grant")
                val verifier = form["code_verifier"] ?: ""
                if (grant.clientId != clientId || grant.redirectUri != form["redirect_uri"] || challenge(verifier) != grant.challenge) {
                    return oauthError(400, "invalid_grant")
                }
                grant.account
            }
            "refresh_token" -> refreshTokens.remove(form["refresh_token"])?.takeIf { it.clientId == clientId }?.account
                ?: return oauthError(400, "invalid_grant")
            else -> return oauthError(400, "unsupported_grant_type")
        }
        val expiresAt = Instant.now().plusSeconds(ACCESS_TOKEN_SECONDS)
        val access = jwt(account, clientId, expiresAt)
        val refresh = random()
        val id = jwt(account, clientId, expiresAt)
        accessTokens[access] = Token(account, clientId, expiresAt)
        refreshTokens[refresh] = Token(account, clientId, Instant.MAX)
        idTokens[id] = account
        return Response.json(200, buildJsonObject {
            put("access_token", access); put("token_type", "Bearer"); put("expires_in", ACCESS_TOKEN_SECONDS)
            put("refresh_token", refresh); put("id_token", id); put("scope", "openid profile")
        })
    }

    // RFC 7009: the token stops working at once; unknown tokens are answered alike.
    private fun revoke(form: Map<String, String>): Response {
        // No client credentials are asked for here, while a real revocation endpoint authenticates
        // the client that revokes.
        accessTokens.remove(form["token"]); refreshTokens.remove(form["token"])
        return Response.empty(200)
    }

    private fun signOut(account: Account, delete: Boolean) {
        accessTokens.values.removeAll { it.account === account }
        refreshTokens.values.removeAll { it.account === account }
        if (delete) accounts.remove(account.name) else account.deactivated = true
    }

    private fun profile(account: Account, id: Long) = buildJsonObject {
        put("Id", id)
        putJsonObject("User") {
            put("Name", account.name)
            putJsonArray("UserProperty") {
                account.properties.forEach {
                    add(buildJsonObject { put("ID", it.id); put("UserID", account.id); put("Key", it.key); put("Value", it.value) })
                }
            }
        }
    }

    private fun idSession(account: Account, path: String) =
        idSessions[path.substringAfterLast('/').toLongOrNull()]?.takeIf { it.account === account }

    private fun sessionInfo(session: IdSession) = buildJsonObject {
        put("Id", session.id); put("SessionStatus", "Created"); put("DocumentType", "${session.documentType}")
        put("SubmittedDocumentType", null as String?); put("LastModified", session.lastModified.toString())
    }

    private fun odata(values: List<JsonElement>) = Response.json(200, buildJsonObject {
        put("@odata.context", "\$metadata"); put("value", kotlinx.serialization.json.JsonArray(values))
    })

    private fun number(value: Long) = Response.json(200, JsonPrimitive(value))

    // The services' error body, sent with a success status.
    private fun error(id: Int, message: String) = Response.json(200, buildJsonObject {
        putJsonObject("Error") { put("Subject", "Bad Request"); put("Message", message); put("MessageId", id) }
    })

    private fun oauthError(status: Int, error: String) = Response.json(status, buildJsonObject { put("error", error) })

    private fun redirect(uri: String, vararg params: Pair<String, String?>): Response {
        val query = params.filter { it.second != null }.joinToString("&") { "${it.first}=${URLEncoder.encode(it.second, "UTF-8")}" }
        return Response(302, ByteArray(0), "text/plain", mapOf("Location" to "$uri${if ('?' in uri) '&' else '?'}$query"))
    }

    private fun form(request: Request): Map<String, String> = request.text.split('&').filter { it.isNotEmpty() }.associate {
        val (key, value) = it.split('=', limit = 2) + ""
        URLDecoder.decode(key, "UTF-8") to URLDecoder.decode(value, "UTF-8")
    }

    /**
     * The header names alg none, yet a third segment of random text is appended, and it is not a
     * signature over the first two. A real OpenID provider signs its ID tokens, and these tokens
     * can't be checked against a key set, which this stub doesn't serve anyway.
     */
    private fun jwt(account: Account, clientId: String, expiresAt: Instant): String {
        val header = """{"alg":"none","typ":"JWT"}"""
        val claims = buildJsonObject {
            put("sub", "${account.id}"); put("aud", clientId); put("name", account.name)
            put("exp", expiresAt.epochSecond); put("jti", random())
        }
        return listOf(header, claims.toString()).joinToString(".") { base64(it.toByteArray()) } + "." + random()
    }

    private fun JsonObject.string(key: String) = this[key]?.jsonPrimitive?.contentOrNull

    companion object {
        const val ACCESS_TOKEN_SECONDS = 3600L

        /** The PKCE S256 challenge of [verifier]. */
        fun challenge(verifier: String) = base64(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray()))

        private fun base64(bytes: ByteArray) = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
        private fun random() = UUID.randomUUID().toString().replace("-", "")
    }
}
