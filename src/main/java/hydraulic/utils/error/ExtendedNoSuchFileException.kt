/*
 * Picks the missing file's closest sibling by Levenshtein distance, within a limit that grows with
 * the length of the name.
 */
package hydraulic.utils.error

import java.nio.file.NoSuchFileException
import java.nio.file.Path
import kotlin.io.path.isDirectory
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.name

/**
 * A NoSuchFileException that knows the sibling whose name is closest to the missing file's.
 */
class ExtendedNoSuchFileException(path: Path, reason: String?) : NoSuchFileException(path.toString(), null, reason) {
    val mostSimilarFileName: String? by lazy {
        val parent = path.parent
        val name = path.name
        // There is no suggestion when there is no parent directory. The limit is max(2, length /
        // 3), so "config.conf" (11 characters) allows 3 edits, and a tie goes to the earlier entry
        // in the listing.
        if (parent == null || !parent.isDirectory()) return@lazy null
        parent.listDirectoryEntries()
            .map { it.name to editDistance(it.name, name) }
            .filter { (_, distance) -> distance <= maxOf(2, name.length / 3) }
            .minByOrNull { (_, distance) -> distance }
            ?.first
    }

    private fun editDistance(a: String, b: String): Int {
        // Two rows of the edit-distance table: "cat" to "cut" is 1, one substitution.
        var previous = IntArray(b.length + 1) { it }
        for (i in a.indices) {
            val current = IntArray(b.length + 1)
            current[0] = i + 1
            for (j in b.indices) {
                val substitution = previous[j] + if (a[i] == b[j]) 0 else 1
                current[j + 1] = minOf(substitution, previous[j + 1] + 1, current[j] + 1)
            }
            previous = current
        }
        return previous[b.length]
    }
}
