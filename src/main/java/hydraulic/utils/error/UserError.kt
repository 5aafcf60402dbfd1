package hydraulic.utils.error

/**
 * An error caused by the user's input, reported as its message alone.
 */
open class UserError(message: String, cause: Throwable? = null) : Exception(message, cause) {
    companion object {
        fun verify(condition: Boolean, message: String) {
            if (!condition) throw UserError(message)
        }
    }
}
