package hydraulic

import hydraulic.app.loadBuild
import hydraulic.factory.builds.Build
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.Path
import kotlin.io.path.writeText

/**
 * Writes build.conf into [dir] and loads it as the start does.
 */
fun buildOf(dir: Path, config: String): Build {
    val file = dir.resolve("build.conf")
    file.writeText(config)
    return loadBuild(file)
}

/**
 * Runs [block] and gives what it printed on System.out and System.err.
 */
fun outputOf(block: () -> Unit): Pair<String, String> {
    val (out, err) = System.out to System.err
    val (capturedOut, capturedErr) = ByteArrayOutputStream() to ByteArrayOutputStream()
    System.setOut(PrintStream(capturedOut, true))
    System.setErr(PrintStream(capturedErr, true))
    try {
        block()
    } finally {
        System.setOut(out)
        System.setErr(err)
    }
    return capturedOut.toString() to capturedErr.toString()
}
