package net.belteria.common.util

import app.util.toHex

data class BeaconService (val uuid: String, val name: String, val advertisementData: AdvertisementData?) {
    /**
     * Declared outside the constructor, so it is left out of copy and toString, and a copy gets 0.
     */
    var rssi: Int = 0

    // Equality only looks at uuid and name.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as BeaconService

        if (uuid != other.uuid) return false
        if (name != other.name) return false

        return true
    }

    override fun hashCode(): Int {
        var result = uuid.hashCode()
        result = 31 * result + name.hashCode()
        return result
    }

    data class AdvertisementData(val byteArray: ByteArray? = null, private val serviceUDIDS: List<String> = listOf()) {
            override fun toString(): String {
            // Bytes are printed formatted instead of as an array identity; a null array shows as
            // [null].
            return "AdvertisementData(byteArray=[${byteArray?.toHex()}], serviceUDIDS=${serviceUDIDS})"
        }

        // Compares the byte array by content.
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (javaClass != other?.javaClass) return false

            other as AdvertisementData

            if (byteArray != null) {
                if (other.byteArray == null) return false
                if (!byteArray.contentEquals(other.byteArray)) return false
            } else if (other.byteArray != null) return false
            if (serviceUDIDS != other.serviceUDIDS) return false

            return true
        }

        /**
         * Hashes by content to match equals; a null array contributes 0.
         */
        override fun hashCode(): Int {
            var result = byteArray?.contentHashCode() ?: 0
            result = 31 * result + serviceUDIDS.hashCode()
            return result
        }

        companion object
    }

    companion object
}
