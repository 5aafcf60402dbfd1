package hydraulic.factory.config.tasks

import hydraulic.shell.Shell
import java.util.function.Function
import kotlin.io.path.exists

/**
 * Turns one entry of a cache key into its text: an existing file or directory gives its path and
 * a hash of its contents, any other string stays as it is.
 */
class CacheKeyEntries(private val shell: Shell) : Function<String, String> {
    override fun apply(entry: String): String {
        val path = shell.dir().resolve(entry)
        return if (path.exists()) "$entry ${shell.hash(path, "SHA-256")}" else entry
    }
}
