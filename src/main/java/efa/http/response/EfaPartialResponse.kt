package efa.http.response

import efa.EFAError
import efa.EFAServerInfo
import efa.EfaSystemMessage

/**
 * The fields every EFA response carries besides its own data: the error, the server's details, its
 * system messages and the interface version.
 */
abstract class EfaPartialResponse {
    abstract val error: EFAError?
    abstract val serverInfo: EFAServerInfo?
    abstract val systemMessages: List<EfaSystemMessage>
    abstract val version: String
}
