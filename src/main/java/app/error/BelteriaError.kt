package app.error

import kotlinx.serialization.Serializable

@Serializable
abstract class BelteriaError {

    abstract val code: Int
    abstract val message: String
    abstract val tag: String

    /**
     * Gives every subclass the same text form of code, tag and message.
     */
    override fun toString(): String = "BelteriaError(code=$code, tag='$tag', message='$message')"

    abstract fun toJson(): String
}

/** The name the push side reports its errors under. */
typealias AppError = BelteriaError

/** The name the push side takes its errors under. */
typealias ApiError = BelteriaError
