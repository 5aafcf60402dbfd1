package hydraulic.app.printables

object PrintUtils {
    private val warned = HashSet<String>()

    /**
     * Prints the warning on stderr, unless the same warning was printed before.
     */
    fun warnOnce(message: String) {
        if (synchronized(warned) { warned.add(message) }) System.err.println("Warning: $message")
    }
}
