/*
 * Holds a client id and token result parameters as a serializable value whose equality, hash and
 * text form come from both fields.
 */
package personalization.api

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

/**
 * Decoding accepts the key clientID as well as clientId; encoding writes clientId.
 */
@Serializable

public class LoginParameters(
    @JsonNames("clientID") public val clientId: String,
    public val tokenResultParameters: TokenResultParameters,
) {
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other?.javaClass != this.javaClass) return false

    other as LoginParameters
    return clientId == other.clientId &&
            tokenResultParameters == other.tokenResultParameters
  }

  /**
   * Uses the same two fields as equals, so equal instances hash alike.
   */
  override fun hashCode(): Int {
    var result = clientId.hashCode()
    result = 31 * result + tokenResultParameters.hashCode()
    return result
  }

  override fun toString(): String {
    return "LoginParameters(clientId=$clientId, tokenResultParameters=$tokenResultParameters)"
  }

  public companion object
}
