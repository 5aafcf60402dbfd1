/*
 * Runs the application's main class in a separate JVM that uses the test's own class path and the
 * temp directory as its working directory. It then checks the exit code and the printed output. A
 * built task prints its result path, and an unknown task name exits with code 1 and a message on
 * stderr.
 */
package hydraulic

import java.nio.file.Path
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.junit.jupiter.api.io.TempDir

class StartTest {
    @TempDir
    lateinit var dir: Path

    /**
     * stdout is read to the end before stderr. The result is the exit code, stdout and stderr, in
     * that order.
     */
    private fun start(vararg args: String): Triple<Int, String, String> {
        val java = Path.of(System.getProperty("java.home"), "bin", "java").toString()
        val process = ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), "hydraulic.app.MainKt", *args)
            .directory(dir.toFile()).start()
        val out = process.inputStream.bufferedReader().readText()
        val err = process.errorStream.bufferedReader().readText()
        return Triple(process.waitFor(), out, err)
    }

    @Test
    fun `prints the result path of each named task, or a UserError and exit code 1`() {
        dir.resolve("build.conf").writeText("""tasks { "made/" { by = cached-exec, commands = ["touch made.txt"] } }""")
        val (code, out, _) = start("build.conf", "made")
        assertEquals(0, code)
        // The last non-blank stdout line is taken as the result path of made/, and touch must have
        // created made.txt inside it.
        assertTrue(Path.of(out.lines().last { it.isNotBlank() }).resolve("made.txt").toFile().exists(), out)

        val (badCode, _, err) = start("build.conf", "missing")
        assertEquals(1, badCode)
        assertTrue("No task is called missing" in err, err)
    }
}
