/*
 * Describes a shop backend decoded from JSON and derives two URLs from its base URL and
 * directories; equality, hashing and toString cover the six constructor fields but not the derived
 * URLs.
 */
package http

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import ticketing.JsonConfigs

@Serializable
@SerialName("net.belteria.ticketing.http.model.ShopBackend")
class ShopBackend (
    val key: String,
    val client: String,
    val organisation: String,
    val baseUrl: String,
    val voucherDir: String,
    val shopDir: String,
) {
    val shopUrl: String
        get() = "${baseUrl.trim('/')}/${shopDir}".trim('/')

    /**
     * Built the same way from voucherDir; an empty voucherDir yields just the trimmed baseUrl.
     */
    val voucherUrl: String
        get() = "${baseUrl.trim('/')}/${voucherDir}".trim('/')

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ShopBackend) return false

        if (key != other.key) return false
        if (client != other.client) return false
        if (organisation != other.organisation) return false
        if (baseUrl != other.baseUrl) return false
        if (voucherDir != other.voucherDir) return false
        if (shopDir != other.shopDir) return false

        return true
    }

    override fun hashCode(): Int {
        var result = key.hashCode()
        result = 31 * result + client.hashCode()
        result = 31 * result + organisation.hashCode()
        result = 31 * result + baseUrl.hashCode()
        result = 31 * result + voucherDir.hashCode()
        result = 31 * result + shopDir.hashCode()
        return result
    }

    override fun toString(): String {
        return "ShopBackend(key=$key, client=$client, organisation=$organisation, baseUrl=$baseUrl, voucherDir=$voucherDir, shopDir=$shopDir)"
    }


    companion object {
        /**
         * Returns null rather than throwing when the string fails to decode.
         */
        fun decodeFromString(str: String): ShopBackend? = runCatching {
            JsonConfigs.capitalizedJson.decodeFromString(serializer(), str)
        }.getOrNull()
    }
}
