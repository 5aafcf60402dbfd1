package hydraulic.shell

import java.nio.file.FileSystems
import java.nio.file.Path
import java.nio.file.PathMatcher

/**
 * Rules, one a line, for where files go when copied or extracted, matched against each file's path
 * relative to the root; the first matching rule decides. "-GLOB" leaves the file out, "GLOB -> PATH"
 * puts it at PATH, or under PATH with its own name when PATH ends in "/". A file that no rule
 * matches stays where it is.
 */
class RemapSpec(text: String) {
    private class Rule(glob: String, val to: String?) {
        // "**/" also matches no directory at all.
        private val matchers: List<PathMatcher> = listOf(glob, glob.removePrefix("**/")).distinct()
            .map { FileSystems.getDefault().getPathMatcher("glob:$it") }

        fun matches(path: Path) = matchers.any { it.matches(path) }
    }

    private val rules = text.lines().map { it.trim() }.filter { it.isNotEmpty() }.map { line ->
        if (line.startsWith("-")) Rule(line.drop(1).trim(), null)
        else line.split("->").let { require(it.size == 2) { "Remap rule `$line` isn't -GLOB or GLOB -> PATH" }; Rule(it[0].trim(), it[1].trim()) }
    }

    /**
     * Where the file at [path] goes, relative to the root, or null when it is left out.
     */
    fun map(path: Path): Path? {
        val rule = rules.firstOrNull { it.matches(path) } ?: return path
        val to = rule.to ?: return null
        return if (to.endsWith("/")) Path.of(to, path.fileName.toString()) else Path.of(to)
    }
}
