/*
 * Checks how exec and cached-exec tasks run shell commands, using buildOf and Build.build. A
 * command word that names another task builds that task first and stands for its result path. Bad
 * dependencies and non-zero exits surface as errors.
 */
package hydraulic

import hydraulic.factory.config.tasks.InvalidDependency
import java.nio.file.Path
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import org.junit.jupiter.api.io.TempDir

class ExecTest {
    @TempDir
    lateinit var dir: Path

    @Test
    fun `a word naming a task builds it first and stands for its result path`() {
        dir.resolve("in.txt").writeText("one\ntwo\n")
        // in.txt holds two lines, so wc -l gives 2. copy's command reaches count.txt through the
        // count/ prefix, and the assertion reads copied.txt straight from dir.
        val build = buildOf(dir, """
            tasks {
              "count/" { by = cached-exec, commands = ["wc -l < in.txt > count.txt"] }
              "copy/" { by = exec, commands = ["cp count/count.txt copied.txt"] }
            }""")
        build.build(build.task("copy"))
        assertEquals("2", dir.resolve("copied.txt").readText().trim())
    }

    @Test
    fun `a dependency on an exec task or a failing command is a UserError`() {
        val build = buildOf(dir, """
            tasks {
              "first/" { by = exec, commands = ["true"] }
              "second/" { by = exec, commands = ["cat first/x"] }
              "failing/" { by = exec, commands = ["exit 3"] }
            }""")
        // second names first/, a plain exec task, which is rejected as InvalidDependency.
        // failing's non-zero exit becomes a UserError that names the command, the task and the
        // code.
        assertFailsWith<InvalidDependency> { build.build(build.task("second")) }
        assertEquals("Command `exit 3` of failing/ failed with exit code 3.",
            assertFailsWith<hydraulic.utils.error.UserError> { build.build(build.task("failing")) }.message)
    }
}
