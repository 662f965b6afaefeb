package efa

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The serial name is fixed; defaults let bodies with missing fields decode.
 */
@Serializable
@SerialName("net.belteria.efa.http.EFAError")
data class EFAError(val message: String = "", val versions: EfaVersions? = null)

/** The name the trip response takes the error under. */
typealias EfaError = EFAError
