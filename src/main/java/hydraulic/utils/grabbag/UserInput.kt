package hydraulic.utils.grabbag

import java.net.URI
import java.nio.file.FileSystems
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.exists

object UserInput {
    private val scheme = Regex("^[a-zA-Z][a-zA-Z0-9+.-]+:")
    val globCharacters = charArrayOf('*', '?', '{', '[')

    /**
     * A spec with a URL scheme is returned as it is. Anything else is a path or a glob relative to
     * [base], returned as file: URIs, glob matches sorted. A path that doesn't exist still gives
     * its URI.
     */
    fun lazyInputToURLs(base: Path?, spec: String): List<URI> {
        if (scheme.containsMatchIn(spec)) return listOf(URI(spec))
        val root = (base ?: Path.of("")).toAbsolutePath()
        if (spec.none { it in globCharacters }) return listOf(root.resolve(spec).normalize().toUri())
        // The glob is walked from its directory part that has no glob characters.
        val fixedPart = spec.substring(0, spec.indexOfAny(globCharacters)).substringBeforeLast('/', "")
        val start = root.resolve(fixedPart)
        if (!start.exists()) return emptyList()
        val matcher = FileSystems.getDefault().getPathMatcher("glob:$spec")
        return Files.walk(start).use { paths ->
            paths.filter { matcher.matches(root.relativize(it)) }.sorted().map { it.toUri() }.toList()
        }
    }
}
