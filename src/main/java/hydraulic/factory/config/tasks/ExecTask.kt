/*
 * Rewrites each whitespace-separated word of the command lines, turning a task's name into its
 * result path and an existing file's name into its absolute path, then runs each line through sh.
 * The same word lookup gives the dependencies, which Build.build builds first. The rewritten lines
 * are also the summary.
 */
package hydraulic.factory.config.tasks

import hydraulic.factory.builds.Build
import hydraulic.factory.builds.Summarizable
import hydraulic.factory.builds.TaskDependencies
import hydraulic.factory.config.ConfigDefinedTask
import hydraulic.factory.tasks.BuildTask
import hydraulic.factory.tasks.cached.SummarizablePathTask
import hydraulic.kotlin.utils.text.joinToLines
import hydraulic.shell.Shell
import hydraulic.utils.error.UserError
import java.lang.ProcessBuilder.Redirect
import java.nio.file.Path
import kotlin.io.path.exists
import kotlin.io.path.isDirectory

/**
 * Runs the command lines of "commands" with sh -c. Output goes to [stdout] and [stderr]; where
 * they are null, to the files "stdout" and "stderr" of the directory the commands run in.
 */
class ExecTask(
    private val delegate: ConfigDefinedTask,
    private val stdout: Redirect?,
    private val stderr: Redirect?,
) : BuildTask by delegate, Summarizable {

    constructor(delegate: ConfigDefinedTask) : this(delegate, Redirect.INHERIT, Redirect.INHERIT)

    /**
     * When false, the commands run in the shell's directory rather than the config file's.
     */
    var changeWorkingDirectory = true

    private val commands: List<String> = delegate.config.getStringList("commands")
    /**
     * Words are runs of non-whitespace, so a quoted argument that holds a space is looked up as
     * two separate words.
     */
    private val words = commands.flatMap { line -> wordPattern.findAll(line).map { it.value } }

    val existingFilesInArguments: List<Path>
        get() = words.map(::resolve).filter { taskIn(it) == null }.mapNotNull(::existingFile).distinct()

    /**
     * Lazy, so words are matched against build.tasks at first access, as Build.build does, rather
     * than while the task is being made.
     */
    override val dependencies: TaskDependencies by lazy {
        TaskDependencies(words.mapNotNull { taskIn(resolve(it)) }.distinct())
    }

    private fun resolve(word: String) = delegate.build.resolvePath(this, word)

    private fun taskIn(resolved: Build.ResolvedPath): SummarizablePathTask? {
        val task = resolved.task ?: return null
        // A named task that gives no result path can't supply an argument, so it is rejected.
        return task as? SummarizablePathTask ?: throw InvalidDependency(task)
    }

    private fun existingFile(resolved: Build.ResolvedPath): Path? = resolved.result.takeIf { it.exists() }

    /**
     * A word naming a task becomes its result path, one naming an existing file its absolute path.
     */
    private fun argument(word: String): String {
        val resolved = resolve(word)
        val task = taskIn(resolved)
        if (task != null) {
            val result = checkNotNull(task.result) { "${task.cliName} hasn't been built" }
            // A directory result takes the rest of the word. With task "tools/" and word
            // "tools/bin/x", pathInTask is "bin/x". The bare name gives ".", which normalizes to
            // the result itself.
            return (if (result.isDirectory()) result.resolve(resolved.pathInTask!!).normalize() else result).toString()
        }
        return existingFile(resolved)?.toString() ?: word
    }

    private val commandLines: List<String>
        get() = commands.map { line -> wordPattern.replace(line) { argument(it.value) } }

    override fun summarize(): String = commandLines.joinToLines()

    override fun build(shell: Shell) {
        // Words are still resolved against the config file's directory, whichever directory the
        // commands run in.
        val directory = if (changeWorkingDirectory) delegate.build.originDirectory else shell.dir()
        for (line in commandLines) {
            // Each line is a separate process, so a cd or a variable set in one line doesn't reach
            // the next.
            val process = ProcessBuilder("sh", "-c", line)
                .directory(directory.toFile())
                .redirectInput(Redirect.INHERIT)
                .redirectOutput(stdout ?: Redirect.appendTo(directory.resolve("stdout").toFile()))
                .redirectError(stderr ?: Redirect.appendTo(directory.resolve("stderr").toFile()))
                .start()
            val exitCode = process.waitFor()
            // The first failing line stops the task, and the lines after it don't run.
            if (exitCode != 0) throw UserError("Command `$line` of $cliName failed with exit code $exitCode.")
        }
    }

    override fun toString(): String = delegate.toString()

    private companion object {
        val wordPattern = Regex("\\S+")
    }
}
