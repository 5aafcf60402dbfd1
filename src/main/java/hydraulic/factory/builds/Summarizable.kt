package hydraulic.factory.builds

/**
 * Something that can describe itself in text that changes whenever its output would.
 */
interface Summarizable {
    fun summarize(): String
}
