/*
 * Keeps one login token in the environment's preferences under a key built from the
 * configuration's cache key, so each configuration gets its own slot. login makes a token expiring
 * validity seconds from now and logout removes it, and each write is committed immediately. Reads
 * decode the stored JSON each time rather than keeping a copy in memory.
 */
package app.controller

import app.config.Configuration
import app.device.DateTime
import app.device.Environment
import app.logging.LoggerFactory

/**
 * Access to a [Token] stored in the preferences.
 */
class AuthTokenStore(private val config: Configuration, context: Environment) {
    private val authHeader = LoggerFactory.logger("Authorization")
    private val preferences = context.getPreferences()
    private val tokenKey = "CiBo.AuthToken.${config.cacheKey}"

    private fun loadToken(): Token? {
        return Token.fromJson(preferences.get(tokenKey))
    }

    private fun storeToken(token: Token?) {
        if (token != null) {
            preferences.put(tokenKey, token.toJson())
        } else {
            preferences.remove(tokenKey)
        }
        preferences.commit()
    }

    fun getToken(): Token? {
        return loadToken()
    }

    fun isValid(): Boolean {
        val token = getToken() ?: return false
        // A token counts as valid while secondsSince yields zero or more, so a result of exactly 0
        // still passes.
        return token.expiresOn.secondsSince(DateTime()) >= 0
    }

    /**
     * Check if a token is stored.
     **/
    fun hasToken(): Boolean {
        return loadToken() != null
    }

    /**
     * Login and store the token.
     **/
    fun login(accessToken: String, validity: Long) {
        val token = Token(accessToken, DateTime().plusSecondsLong(validity))
        authHeader.debug { "LogIn" }
        storeToken(token)
    }

    /**
     * Logout by deleting the stored token (if any).
     **/
    fun logout() {
        authHeader.debug { "Logout" }
        storeToken(null)
    }
}
