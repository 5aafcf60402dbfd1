/*
 * Checks how the config factory turns a task's by value into a class. Kebab-case words become
 * class names looked up in configured packages, and full class names are used as they are. Each
 * kind of bad task name or class gives its own UserError text. The last test adds a package by
 * scanning and builds a task from just the tasks config group.
 */
package hydraulic

import com.typesafe.config.ConfigFactory
import hydraulic.factory.builds.Build
import hydraulic.factory.config.ConfigDefinedTaskFactory
import hydraulic.factory.config.tasks.CachedExecTask
import hydraulic.factory.config.tasks.ExecTask
import hydraulic.utils.error.UserError
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertIs
import org.junit.jupiter.api.io.TempDir

class TaskTypesTest {
    @TempDir
    lateinit var dir: Path

    @Test
    fun `by names a kebab-case type or a class`() {
        val build = buildOf(dir, """
            tasks {
              "a/" { by = exec, commands = [] }
              "b/" { by = cached-exec, commands = [] }
              "c/" { by = hydraulic.factory.config.tasks.ExecTask, commands = [] }
            }""")
        // exec and cached-exec resolve to ExecTask and CachedExecTask. The full class name in c
        // gives ExecTask as well.
        assertIs<ExecTask>(build.task("a"))
        assertIs<CachedExecTask>(build.task("b"))
        assertIs<ExecTask>(build.task("c"))
    }

    @Test
    fun `the factory's errors`() {
        // Per these messages, a task name must be lower case, contain no spaces and end in a
        // slash. no-such is turned into NoSuchTask and looked up in
        // hydraulic.factory.config.tasks. The class must also be a build task and have a
        // constructor the factory accepts.
        val cases = mapOf(
            """"Caps/" { by = exec }""" to "Task name Caps/ isn't valid: should be all lower case and without spaces e.g. processed-things",
            """"a b/" { by = exec }""" to "Task name a b/ isn't valid: should be all lower case and without spaces e.g. processed-things",
            """"a" { by = exec }""" to "a not a directory",
            """"a/" { by = no-such }""" to "Class name NoSuchTask not found in any configured package (tried package hydraulic.factory.config.tasks)",
            """"a/" { by = java.lang.String }""" to "Class java.lang.String is not a build task.",
            """"a/" { by = hydraulic.factory.config.ConfigDefinedTask }""" to
                "Task hydraulic.factory.config.ConfigDefinedTask doesn't have a compatible constructor - not meant to be config defined?",
        )
        for ((task, message) in cases) {
            assertEquals(message, assertFailsWith<UserError> { buildOf(dir, "tasks { $task }") }.message)
        }
    }

    @Test
    fun `a scanned package adds its task types`() {
        val factory = ConfigDefinedTaskFactory(Build(dir, dir.resolve(".cache")))
        // EchoTask is loaded by name before hydraulic.test is scanned, and the word echo then
        // resolves to it.
        Class.forName("hydraulic.test.EchoTask")
        factory.addScannedPackage("hydraulic.test")
        val config = ConfigFactory.parseString("""tasks { "e/" { by = echo } }""").getConfig("tasks")
        // fromGroup is given the tasks group itself, not the whole file. The task keeps its
        // trailing slash in cliName.
        assertEquals("e/", factory.fromGroup(config).single().cliName)
    }
}
