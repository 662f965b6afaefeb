package push

/**
 * The ordinal is the code of a PushError.
 */
enum class ErrorReason {
    Unknown,
    NotRegistered
}
