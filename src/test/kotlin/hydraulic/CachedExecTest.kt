/*
 * Builds a cached-exec task twice over one input file and uses the nanosecond timestamp that its
 * second command prints to check whether the commands ran again.
 */
package hydraulic

import java.nio.file.Path
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotEquals
import org.junit.jupiter.api.io.TempDir

class CachedExecTest {
    @TempDir
    lateinit var dir: Path

    private val config = """tasks { "stamp/" { by = cached-exec, commands = ["cat in.txt", "date +%s%N"] } }"""

    private fun run(): String = outputOf { buildOf(dir, config).let { it.build(it.task("stamp")) } }.first

    @Test
    fun `a hit replays the saved output without running, a changed input runs again`() {
        dir.resolve("in.txt").writeText("first\n")
        val output = run()
        assertEquals("first", output.lines().first())
        // The same output, timestamp included, means the second build didn't run the commands.
        assertEquals(output, run())

        dir.resolve("in.txt").writeText("second\n")
        val changed = run()
        assertEquals("second", changed.lines().first())
        // A different timestamp shows the commands ran again after in.txt changed.
        assertNotEquals(output.lines()[1], changed.lines()[1])
    }
}
