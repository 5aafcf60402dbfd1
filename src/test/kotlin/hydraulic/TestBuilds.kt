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
 * Runs [block] and gives what it printed on System.out.
 */
fun stdoutOf(block: () -> Unit): String {
    val original = System.out
    val captured = ByteArrayOutputStream()
    System.setOut(PrintStream(captured, true))
    try {
        block()
    } finally {
        System.setOut(original)
    }
    return captured.toString()
}
