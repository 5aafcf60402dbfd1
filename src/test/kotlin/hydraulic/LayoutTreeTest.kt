/*
 * Exercises the layout-tree task type. Each test writes fixture files or zips into a temp
 * directory, then builds a task out/ whose inputs list is spliced into a config string. It then
 * compares the tree's relative paths, and sometimes their contents, with what is expected. Fixture
 * contents default to their own names, so a contents map shows which source each laid-out file
 * came from. Covered here are globs, renames, remap order, archive extraction, cache reuse,
 * skipped missing inputs and the exact input error messages.
 */
package hydraulic

import hydraulic.utils.error.UserError
import java.nio.file.Files
import java.nio.file.Path
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.io.path.createDirectories
import kotlin.io.path.exists
import kotlin.io.path.isRegularFile
import kotlin.io.path.outputStream
import kotlin.io.path.readText
import kotlin.io.path.relativeTo
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNotEquals
import kotlin.test.assertTrue
import org.apache.commons.compress.archivers.tar.TarArchiveEntry
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream
import org.junit.jupiter.api.io.TempDir

class LayoutTreeTest {
    @TempDir
    lateinit var dir: Path

    /**
     * Contents default to the name, so a path-to-contents map records each file's origin. Parent
     * directories are created first so nested names work.
     */
    private fun file(name: String, text: String = name) = dir.resolve(name).also { it.parent.createDirectories(); it.writeText(text) }

    /**
     * Each entry's bytes are its own name, following the same convention as file.
     */
    private fun zip(name: String, vararg entries: String) = ZipOutputStream(dir.resolve(name).outputStream()).use { zip ->
        for (entry in entries) {
            zip.putNextEntry(ZipEntry(entry))
            zip.write(entry.toByteArray())
        }
    }

    /**
     * inputs is pasted raw into a config list literal, and each string in more adds another task
     * definition beside out/. The result path of out/ is asserted non-null.
     */
    private fun layout(inputs: String, vararg more: String): Path {
        val build = buildOf(dir, """tasks { "out/" { by = layout-tree, inputs = [$inputs] }, ${more.joinToString(",")} }""")
        return build.build(build.task("out"))!!
    }

    /** The files of the tree, as relative path to contents. */
    private fun Path.files(): Map<String, String> = Files.walk(this).use { paths ->
        paths.filter { it.isRegularFile() }.toList().associate { it.relativeTo(this).toString() to it.readText() }
    }

    @Test
    fun `lays out files, globs, renames, other tasks' results and archives`() {
        file("notes/a.txt"); file("notes/b.txt"); file("src/sub/c.txt")
        zip("lib.zip", "lib/l.txt", "lib/skip.tmp")
        // Expected outcomes: the glob keeps file names under text/, and a bare src copies its
        // contents to the root as sub/c.txt. The leading slash of /opt/b.txt is dropped. The zip
        // is extracted under lib without its .tmp entry. other/c.txt is read from the other/
        // task's own tree, which holds c.txt.
        val tree = layout(
            """"notes/*.txt -> text", "notes/a.txt -> renamed.txt", "src", { from = "notes/b.txt", to = "/opt/b.txt" },
               { from = "lib.zip", to = "lib", remap = ["-**/*.tmp"] }, "other/c.txt -> from-other.txt"""",
            """"other/" { by = layout-tree, inputs = ["src/sub"] }""")
        assertEquals(mapOf(
            "text/a.txt" to "notes/a.txt", "text/b.txt" to "notes/b.txt", "renamed.txt" to "notes/a.txt",
            "sub/c.txt" to "src/sub/c.txt", "opt/b.txt" to "notes/b.txt", "lib/l.txt" to "lib/l.txt",
            "from-other.txt" to "src/sub/c.txt",
        ), tree.files())
    }

    @Test
    fun `remap rules, the first matching one deciding, unmatched files staying`() {
        file("src/a.txt"); file("src/b.tmp"); file("src/d/c.txt"); file("src/d/e.md")
        // Traced: d/c.txt hits the first rule and becomes moved/c.txt, even though the third rule
        // also matches it. b.tmp hits the second rule and is dropped. a.txt hits the third and
        // becomes all.txt. e.md matches no rule and stays as d/e.md.
        val tree = layout("""{ from = "src", remap = ["**/c.txt -> moved/", "-**/*.tmp", "**/*.txt -> all.txt"] }""")
        assertEquals(setOf("moved/c.txt", "all.txt", "d/e.md"), tree.files().keys)
    }

    @Test
    fun `archives are extracted by extension or when asked, and a single root is skipped`() {
        // one-root.zip has only root/ at its top, so that level is dropped. two-roots.zip has x/
        // and y.txt at its top, so both are kept.
        zip("one-root.zip", "root/a.txt", "root/b/c.txt")
        zip("two-roots.zip", "x/a.txt", "y.txt")
        zip("kept.zip", "k.txt")
        // asked.bin is a zip without a zip extension, so it is extracted only because extract =
        // true. kept.zip stays whole because extract = false.
        Files.copy(dir.resolve("kept.zip"), dir.resolve("asked.bin"))
        TarArchiveOutputStream(GzipCompressorOutputStream(dir.resolve("t.tar.gz").outputStream())).use { tar ->
            val entry = TarArchiveEntry("t/in-tar.txt").apply { size = 3 }
            tar.putArchiveEntry(entry); tar.write("tar".toByteArray()); tar.closeArchiveEntry()
        }
        val tree = layout("""
            "one-root.zip -> one", "two-roots.zip -> two", { from = "kept.zip", to = "kept.zip", extract = false },
            { from = "asked.bin", to = "asked", extract = true }, "t.tar.gz -> tar"""")
        assertEquals(setOf("one/a.txt", "one/b/c.txt", "two/x/a.txt", "two/y.txt", "kept.zip", "asked/k.txt", "tar/in-tar.txt"),
            tree.files().keys)
    }

    @Test
    fun `unchanged inputs reuse the cache entry, a changed input rebuilds it`() {
        val input = file("a.txt", "one")
        val first = layout(""""a.txt"""")
        // Identical inputs give back the identical result path.
        assertEquals(first, layout(""""a.txt""""))
        // Both the content and the length change, and the rebuild must yield a new path holding
        // the new text.
        input.writeText("two, longer")
        val second = layout(""""a.txt"""")
        assertNotEquals(first, second)
        assertEquals("two, longer", second.resolve("a.txt").readText())
    }

    @Test
    fun `missing inputs are skipped, and input errors are the code's`() {
        file("a.txt")
        // a.tx does not exist, so it is skipped with a suggestion on stderr rather than failing.
        // a.txt still provides a readable input.
        val (_, warnings) = outputOf { assertEquals(setOf("a.txt"), layout(""""a.txt", "a.tx"""").files().keys) }
        assertTrue("Did you mean: a.txt" in warnings, warnings)
        // Each key is raw text for the inputs list: "" gives an empty list, and 3 is a bare
        // number.
        val errors = mapOf(
            "" to "You must have at least one input.",
            """"missing.txt"""" to "You must have at least one readable input.",
            "3" to "Inputs must be either strings or objects. If using '+=' make sure you don't write 'inputs += [\"foo.com\"]', as that would try to add a list inside another list.",
            """"ftp://host/a"""" to "URL scheme ftp isn't in the supported set: http, https, mvn, file, jrt, data, task",
            """"data:aGk="""" to "A data: URL must specify the destination file, as no file name can be inferred.",
            """{ to = "x" }""" to "An input object must have either a 'from' or 'content' key.",
        )
        for ((inputs, message) in errors) {
            assertEquals(message, assertFailsWith<UserError> { layout(inputs) }.message, inputs)
        }
        // After the failed builds, no entry in the cache directory may have a hyphen in its name.
        assertEquals(false, dir.resolve(".cache").toFile().list()!!.any { it.contains("-") })
    }
}
