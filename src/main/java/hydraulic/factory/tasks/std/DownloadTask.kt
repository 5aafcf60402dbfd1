/*
 * Tries the URL, then its mirrors, until one fetch succeeds, and writes the bytes into a fresh
 * cache directory. The one file in the cached entry is the result.
 */
package hydraulic.factory.tasks.std

import hydraulic.factory.builds.Build
import hydraulic.factory.builds.TaskDependencies
import hydraulic.factory.tasks.cached.CachedTreeTask
import hydraulic.shell.Shell
import hydraulic.utils.error.UserError
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI
import java.nio.file.Path
import java.util.Base64
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.writeBytes

/**
 * Fetches [url], or else one of its [mirrors] (in order when [tryInOrder], else shuffled), into a
 * cache entry under the URL's last path segment. Its result is that file.
 */
class DownloadTask(
    build: Build,
    private val url: URI,
    private val mirrors: List<URI>,
    private val tryInOrder: Boolean
) : CachedTreeTask(build, 1) {
    override val cliName: String = url.toString()
    override val dependencies = TaskDependencies(emptyList())
    /**
     * tryInOrder isn't part of the key, so only the URLs decide the cache entry.
     */
    override val cacheKey: String = (listOf(url) + mirrors).joinToString("\n")

    override fun build(shell: Shell) {
        val file = shell.dir().resolve((url.path ?: "").substringAfterLast('/').ifEmpty { url.scheme })
        val failures = mutableListOf<String>()
        for (source in listOf(url) + if (tryInOrder) mirrors else mirrors.shuffled()) {
            try {
                // writeBytes returns Unit, so the first successful fetch ends the loop.
                return file.writeBytes(fetch(source))
            } catch (e: IOException) {
                failures += "$source: ${e.javaClass.simpleName}: ${e.message}"
            }
        }
        throw UserError("Couldn't download $url.\n${failures.joinToString("\n")}")
    }

    private fun fetch(source: URI): ByteArray {
        if (source.scheme == "data") {
            // Without a comma, the whole part is read as base64. "data:text/plain,hi" gives meta
            // "text/plain" and the bytes of "hi". The decoder also accepts the URL-safe alphabet.
            val (meta, data) = source.schemeSpecificPart.let { if (',' in it) it.substringBefore(',') to it.substringAfter(',') else ";base64" to it }
            return if (meta.endsWith(";base64")) Base64.getDecoder().decode(data.replace('-', '+').replace('_', '/')) else data.toByteArray()
        }
        val connection = source.toURL().openConnection()
        // A 404 becomes an IOException, so build records it and moves on to the next source.
        if (connection is HttpURLConnection && connection.responseCode != 200) {
            throw IOException("HTTP ${connection.responseCode} ${connection.responseMessage}")
        }
        return connection.getInputStream().use { it.readBytes() }
    }

    override fun loadFrom(cacheEntry: Path): Path = cacheEntry.listDirectoryEntries().single()

    companion object {
        val supportedProtocols = setOf("http", "https", "jrt", "data")
    }
}
