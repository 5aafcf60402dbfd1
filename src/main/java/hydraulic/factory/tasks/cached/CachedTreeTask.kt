package hydraulic.factory.tasks.cached

import hydraulic.factory.builds.Build
import hydraulic.shell.Shell
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.util.HexFormat
import kotlin.io.path.createDirectories
import kotlin.io.path.exists
import org.tinylog.kotlin.Logger

/**
 * A task whose output is a directory in the cache, keyed on the class, the version and cacheKey.
 */
abstract class CachedTreeTask(private val build: Build, private val version: Int) : SummarizablePathTask {
    abstract val cacheKey: String

    final override var result: Path? = null
        private set

    private val entryName: String by lazy {
        val digest = MessageDigest.getInstance("SHA-256").digest("${javaClass.name}\n$version\n$cacheKey".toByteArray())
        HexFormat.of().formatHex(digest)
    }

    override fun summarize(): String = "${javaClass.simpleName} $entryName"

    /**
     * Gives the task's result from the built cache entry.
     */
    open fun loadFrom(cacheEntry: Path): Path = cacheEntry

    /**
     * The caching entry point: on a miss, builds into a fresh directory with a Shell there and
     * stores it as the entry. On a hit and a miss alike the result is loadFrom(entry).
     */
    fun buildOrLoad(): Path {
        val entry = build.cacheDirectory.resolve(entryName)
        if (entry.exists()) {
            Logger.debug { "Cache hit for $this: $entry" }
        } else {
            val temp = Files.createTempDirectory(build.cacheDirectory.createDirectories(), "$entryName-")
            try {
                Shell(temp).use { build(it) }
                Files.move(temp, entry, StandardCopyOption.ATOMIC_MOVE)
            } catch (e: Throwable) {
                temp.toFile().deleteRecursively()
                throw e
            }
        }
        return loadFrom(entry).also { result = it }
    }
}
