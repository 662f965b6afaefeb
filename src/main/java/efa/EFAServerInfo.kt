package efa

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Defaults let partial bodies decode; calcTime is -1.0 when absent.
 */
@Serializable
@SerialName("net.belteria.efa.http.EFAServerInfo")
data class EFAServerInfo(
    val controllerVersion: String = "",
    val serverID: String = "",
    val virtDir: String = "",
    val serverTime: String = "",
    val calcTime: Double = -1.0,
)

/** The name the trip response takes the server info under. */
typealias EfaServerInfo = EFAServerInfo
