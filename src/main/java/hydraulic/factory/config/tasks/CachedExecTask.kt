/*
 * Adds CachedTreeTask caching to an ExecTask built from the same config. BuildTask members are
 * forwarded to that ExecTask. The cache key joins config-chosen entries with the summary of the
 * commands, and loading a cache entry replays its saved stdout and stderr.
 */
package hydraulic.factory.config.tasks

import hydraulic.factory.config.ConfigDefinedTask
import hydraulic.factory.tasks.BuildTask
import hydraulic.factory.tasks.cached.CachedTreeTask
import hydraulic.shell.Shell

import java.nio.file.Path
import java.nio.file.Paths

import kotlin.io.path.absolutePathString
import kotlin.io.path.exists
import kotlin.io.path.readText

class CachedExecTask private constructor(
    private val delegate: ConfigDefinedTask,
    private val execTask: ExecTask,
) : CachedTreeTask(delegate.build, 1), BuildTask by execTask {

    constructor(delegate: ConfigDefinedTask) : this(delegate, ExecTask(delegate, null, null))

    init {
        // Set in init so it is already false before any build runs.
        execTask.changeWorkingDirectory = false
    }

    /**
     * Read eagerly from config; when absent it defaults to ["auto"].
     */
    val key: List<String> by OptOrDelegateProvider<List<String>, List<String>>(true, delegate.config, listOf("auto"))
    override val cacheKey: String by lazy {
        val configFilePath = Paths.get(delegate.config.origin().filename())
        // The shell is rooted at the directory holding the config file that defined this task.
        Shell(configFilePath.parent).use { shell ->
            buildString {
                if (key.isNotEmpty()) {
                    appendLine()
                    appendLine("## Config-derived cache key")
                    appendLine()
                    val args =
                        key.flatMap {
                            // "auto" expands to the absolute paths of the files named in the exec
                            // arguments that exist.
                            if (it == "auto") execTask.existingFilesInArguments.map { it.absolutePathString() }
                            else listOf(it)
                        }
                    // The entries are computed in parallel, but toList keeps their input order, so
                    // the key text is stable across runs.
                    args
                        .parallelStream()
                        .map(CacheKeyEntries(shell))
                        .toList()
                        .forEach { appendLine(it) }
                    appendLine()
                }
                appendLine("## Commands")
                appendLine()
                append(execTask.summarize())
            }
        }
    }

    /**
     * Returns the entry unchanged; a missing stdout or stderr file is simply not printed.
     */
    override fun loadFrom(cacheEntry: Path): Path {
        val stdout = cacheEntry.resolve("stdout")
        if (stdout.exists()) println(stdout.readText())
        val stderr = cacheEntry.resolve("stderr")
        if (stderr.exists()) System.err.println(stderr.readText())
        return cacheEntry
    }

    override fun toString(): String {
        return delegate.toString()
    }
}
