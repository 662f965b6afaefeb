package personalization.api

import kotlinx.serialization.Required
import kotlinx.serialization.Serializable
import io.ktor.http.HttpStatusCode
import personalization3.ErrorException

@Serializable

public class LibError(
    public val code: Int,
    public val message: String = "",
    // Always written when serializing, even if it still has its default value.
    @Required public val tag: String = "net.belteria.personalization",
) {
  public fun toReport(): ErrorException = ErrorException(this)

  public companion object {

    // Called explicitly as LibError.invoke(code, msg), this sets the tag to "net.belteria.common"
    // instead of the constructor's default.
    public operator fun invoke(code: Int, msg: String = ""): LibError {
      return LibError(code, msg, "net.belteria.common")
    }

    // Copies the status code's numeric value and description into code and message.
    public fun fromResponse(statusCode: HttpStatusCode): LibError {
      return invoke(statusCode.value, statusCode.description)
    }

    public fun loginFailed(msg: String = "Login failed"): LibError = LibError(4, msg)

    public fun missingConfig(msg: String = "Missing Config"): LibError = LibError(2, msg)

    public fun noAccessToken(msg: String = "No access token found"): LibError = LibError(
        3, msg
    )

    public fun noIdToken(msg: String = "No id token found"): LibError = LibError(
        9, msg
    )

    public fun noRefreshToken(msg: String = "No refresh token found"): LibError = LibError(
        8, msg
    )

    public fun entryNotFound(msg: String = "Entry not found"): LibError = LibError(
        9, msg
    )

    public fun tokenRefreshFailed(msg: String = "Token refresh failed"): LibError = LibError(
        5, msg
    )

    public fun internalError(msg: String = "Internal error"): LibError = LibError(1, msg)

    public fun unexpected(msg: String = ""): LibError = LibError(6, msg)

    public fun noProfileId(msg: String = "No profile id found"): LibError = LibError(10, msg)

    public fun notFound(msg: String = "Not found"): LibError = LibError(11, msg)

    public fun unknownError(msg: String = "Unknown error"): LibError = LibError(12, msg)

    // Errors made from a code alone, from a status or from a server's error body carry the common
    // tag, so the server's 404 for an unknown user compares equal to userNotFound.
    public fun userNotFound(msg: String = "User not found"): LibError =
      invoke(HttpStatusCode.NotFound.value, msg)

    public fun create(code: Int, message: String = ""): LibError = invoke(code, message)
  }

  /**
   * Equality and hashCode use only code and tag, so two errors that differ only in message compare
   * equal and hash alike.
   */
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other?.javaClass != this.javaClass) return false

    other as LibError
    if (code != other.code) return false
    if (tag != other.tag) return false
    return true
  }

  override fun hashCode(): Int {
    var result = code
    result = 31 * result + tag.hashCode()
    return result
  }

  override fun toString(): String {
    return "LibError(code=$code, message=$message, tag=$tag)"
  }
}
