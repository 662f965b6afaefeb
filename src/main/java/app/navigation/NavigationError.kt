/*
 * Holds a serializable navigation error with a code, a message and a tag, plus predefined
 * instances for codes 1 to 6 and alias getters that return those same instances.
 */
package app.navigation

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("net.belteria.navigation.util.Error")
data class NavigationError(
    val code: Int,
    val message: String,
    val tag: String = "Navigation"
) {

    companion object {
        /**
         * Each predefined error keeps the default tag Navigation, and ErrorMapper matches on these
         * codes.
         */
        val Unauthorized = NavigationError(1, "Unauthorized")
        val RequestTimeOut = NavigationError(2, "Request timed out")
        val NoInternet = NavigationError(3, "No internet")
        val SerializationError = NavigationError(4, "Serialization error")
        val InternalError = NavigationError(5, "Internal error")
        val TripNoLongerPossible = NavigationError(6, "Trip no longer possible")

        // The names the trip client and ProtocolError use.
        val AUTHORIZATION_ERROR get() = Unauthorized
        /**
         * Each getter returns the shared instance above, so either name yields an equal error.
         */
        val INTERNET_ERROR get() = RequestTimeOut
        val NO_INTERNET_ERROR get() = NoInternet
        val SERIALIZATION_ERROR get() = SerializationError
        val TRIP_ERROR get() = InternalError
        /**
         * Both properties would otherwise compile to a getter named getTripNoLongerPossible, so
         * JvmName gives this one a separate JVM name.
         */
        @get:JvmName("tripNoLongerPossibleLower")
        val tripNoLongerPossible get() = TripNoLongerPossible
    }

    /**
     * Replaces only the message and keeps code and tag; a null argument returns this same
     * instance.
     */
    fun withTag(message: String?): NavigationError = message?.let { copy(message = it) } ?: this

    override fun toString(): String = "Error(code=$code, message=$message, tag=$tag)"
}
