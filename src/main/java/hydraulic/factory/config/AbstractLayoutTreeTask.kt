/*
 * Builds a cached output directory by copying or extracting a list of imports into the shell's
 * working directory. An import is either a local file or the result of another path-producing
 * task, such as a download. Subclasses fill the list in calculateImports(), which runs lazily the
 * first time hasImports(), dependencies or cacheKey is read. build() checks that this has already
 * happened. The cache key joins every import's toString(), which embeds a file fingerprint or a
 * task summary plus its options, so changing any input or option changes the key.
 */
package hydraulic.factory.config

import hydraulic.app.printables.PrintUtils
import hydraulic.factory.builds.Build
import hydraulic.factory.builds.Summarizable
import hydraulic.factory.builds.TaskDependencies
import hydraulic.factory.tasks.cached.CachedTreeTask
import hydraulic.factory.tasks.cached.SummarizablePathTask
import hydraulic.factory.tasks.std.DownloadTask
import hydraulic.kotlin.utils.text.bulletedList
import hydraulic.kotlin.utils.text.joinToLines
import hydraulic.shell.RemapSpec
import hydraulic.shell.Shell
import hydraulic.utils.error.ExtendedNoSuchFileException
import hydraulic.utils.error.UserError
import hydraulic.utils.grabbag.UserInput
import kotlin.io.path.isDirectory
import kotlin.io.path.isReadable
import kotlin.io.path.isRegularFile
import kotlin.io.path.notExists
import kotlin.io.path.relativeTo
import org.tinylog.Level
import org.tinylog.kotlin.Logger
import java.net.URI
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.util.LinkedList
import java.util.concurrent.Callable

abstract class AbstractLayoutTreeTask(
    protected val build: Build,
    version: Int,
) : CachedTreeTask(build, version) {
    /**
     * Kept in the order the imports were added; build() copies or extracts them in this order.
     */
    private val imports = LinkedList<Import>()
    // Set once calculateImports() has run, so it is only ever run once.
    private var hasCalculatedImports = false
    /**
     * When true, build() raises a UserError if there are no imports, or if none of them is
     * readable. Otherwise unreadable imports only produce a warning and are skipped.
     */
    var zeroImportsAreAnError = true

    /**
     * Implementations register inputs here through importTask, importVolatileFile, importURL or
     * importFromInputDefinitions.
     */
    protected abstract fun calculateImports()
    /**
     * The flag is set only after calculateImports() returns, so a call that throws will be retried
     * on the next access.
     */
    private fun maybeCalculateImports() {
        if (hasCalculatedImports) return
        calculateImports()
        hasCalculatedImports = true
    }

    fun hasImports(): Boolean {
        maybeCalculateImports()
        return imports.isNotEmpty()
    }

    /**
     * Only task imports become dependencies; volatile files affect rebuilds only through their
     * fingerprint in cacheKey.
     */
    override val dependencies: TaskDependencies by lazy {
        maybeCalculateImports()
        TaskDependencies(imports.filterIsInstance<Import.Task>().map { it.task })
    }

    @JvmOverloads
    protected fun importVolatileFile(
        path: Path,
        dest: Path = Path.of("."),
        remapSpec: List<String>? = null,
        extract: Boolean?
    ) {
        imports += Import.VolatileFile(path, dest, remapSpec, extract)
    }

    @JvmOverloads
    protected fun importTask(
        task: Callable<SummarizablePathTask>, dest: Path = Path.of("."),
        remapSpec: List<String>? = null, rootPathInTask: String? = null,
        extract: Boolean? = null
    ) {
        // A null rootPathInTask becomes ".", so Task.path resolves to the task's result directory
        // itself.
        imports += Import.Task(task, dest, remapSpec, rootPathInTask ?: ".", extract)
    }

    override val cacheKey: String
        get() {
            maybeCalculateImports()
            // toList() on the stream keeps encounter order, so the key lists imports in insertion
            // order. Building it may hash files and instantiate tasks lazily.
            return imports.parallelStream().map(Import::toString).toList().bulletedList()
        }

    override fun build(shell: Shell) {
        shell.symLinkFollowing = Shell.SymlinkFollowing.FOLLOW_EXTERNAL
        shell.loggingLevel = Level.OFF
        check(hasCalculatedImports)
        var hasReadableInputs = false
        if (zeroImportsAreAnError) {
            UserError.verify(imports.isNotEmpty(), "You must have at least one input.")
        }
        for (import in imports) {
            val path = import.path
            // An unreadable input is reported once, with the most similar existing file name if
            // there is one, and is then skipped instead of failing the build.
            if (!path.isReadable()) {
                val correction = ExtendedNoSuchFileException(path, null).mostSimilarFileName
                PrintUtils.warnOnce(
                    "Input doesn't exist or isn't readable: $path" + if (correction != null) {
                        "\nDid you mean: $correction"
                    } else ""
                )
                continue
            } else {
                hasReadableInputs = true
            }
            // An absolute dest loses its leading '/' and becomes a path under the shell's directory,
            // e.g. "/opt/app" becomes "opt/app". A relative dest is resolved there too.
            val dest = when {
                import.dest.isAbsolute -> import.dest.toString().also {
                    // We already checked that `dest` is absolute, so it isn't possible that our
                    // substring doesn't start with '/'.
                    check(it[0] == '/')
                }.drop(1).let {
                    // For example, an absolute dest of "/opt/app" becomes dir()/"opt/app".
                    with(shell) { dir() / Path.of(it) }
                }
                else -> with(shell) { dir() / import.dest }
            }
            Logger.debug("Copy/extract input: $path -> ${dest.relativeTo(shell.dir())}")
            // Only regular files are candidates for extraction; directories and files that are not
            // extracted fall through to a plain copy.
            if (path.isRegularFile() && shell.maybeExtractArchive(path, dest, import)) continue
            // copyOptions belongs to the shared shell, so it is reset for every import; otherwise
            // one import's remap rules would leak into the next copy.
            shell.copyOptions.remapSpec = remapSpecFromList(import.remapSpec)
            shell.cp(path, dest)
        }
        if (zeroImportsAreAnError) {
            UserError.verify(hasReadableInputs, "You must have at least one readable input.")
        }
    }

    private fun remapSpecFromList(remapSpec: List<String>?): RemapSpec? {
        // Each rule becomes one line of the spec text. A null list means no remapping.
        return remapSpec?.let { RemapSpec(it.joinToString("\n")) }
    }

    private fun Shell.maybeExtractArchive(src: Path, dest: Path, anImport: Import): Boolean {
        // Possible values for `extract` (all nullable):
        // -  null - Automatically determine whether to extract.
        // -  true - Extract.
        // - false - Don't extract.
        if (anImport.extract == false) return false
        // Lazy, so the content type is probed only when neither an explicit true nor a matching
        // extension has already decided the outcome. An unknown type falls back to octet-stream,
        // which does not trigger extraction.
        val mimetype by lazy { Files.probeContentType(src) ?: "application/octet-stream" }
        // With extract null, a file is extracted if its name ends in a supported archive extension
        // or its probed type is tar or zip. For example, "data.bin" probed as
        // application/octet-stream is copied instead.
        val shouldExtract = anImport.extract == true || Shell.supportedArchiveExtensions.any { src.fileName.toString().endsWith(it) } ||
                mimetype == "application/x-tar" ||
                mimetype == "application/zip"
        if (shouldExtract && anImport.extract != false) {
            mkdir(dest)
            extractOptions.skipSingleRoot = true
            extractOptions.remapSpec = remapSpecFromList(anImport.remapSpec)
            unzip(src, dest)
            return true
        } else {
            return false
        }
    }

    protected fun importFromInputDefinitions(inputs: List<InputDefinition>) {
        val otherDefinitions = mutableListOf<Pair<URI, InputDefinition>>()
        val inputDefinitions = inputs.toMutableList()
        // Phase 1: Deal with inputs that point at other build tasks.
        val iterator = inputDefinitions.listIterator()
        inputsLoop@while (iterator.hasNext()) {
            val inputDefinition = iterator.next()
            // If it's got a glob, don't bother.
            if (inputDefinition.originalSpec.any { it == ':' || it == '*' || it == '?' || it == '{' }) {
                continue@inputsLoop
            }
            // Otherwise, try to resolve it and check what it points at.
            val result = build.resolvePath(this, inputDefinition.originalSpec)
            // A spec that resolves to something other than a task stays in the list for phase 2.
            val task = result.task ?: continue@inputsLoop
            UserError.verify(
                task is SummarizablePathTask,
                "The input path ${result.result} points at a task that isn't a SummarizablePathTask " +
                        "(${task::class.java.name})."
            )
            // The callable just returns the already-resolved task. result.pathInTask must be
            // non-null here, or checkNotNull throws.
            importTask(Callable<SummarizablePathTask> { task as SummarizablePathTask }, Path.of(inputDefinition.to),
                inputDefinition.remapSpec, checkNotNull(result.pathInTask), inputDefinition.extract
            )
            // Removing the definition ensures phase 2 only sees definitions that did not map to a
            // task.
            iterator.remove()
        }
        // Phase 2: Expand the definitions that didn't match a task to URLs.
        for (inputDefinition in inputDefinitions) {
            val urls = inputDefinition.expandToURLs(build.originDirectory)
            for (url in urls) {
                // A glob's matches go into its `to` directory, each under its own name.
                val glob = url.scheme == "file" && inputDefinition.to != "" && inputDefinition.originalSpec.any { it in UserInput.globCharacters }
                otherDefinitions.add(url to if (glob) inputDefinition.copy(to = "${inputDefinition.to}/${Paths.get(url).fileName}") else inputDefinition)
            }
        }
        // Phase 3: Files or files we've not found a way to build.
        for ((url, inputDefinition) in otherDefinitions) {
            // Mirrors and tryInOrder keep their defaults for inputs that come from definitions.
            importURL(url, inputDefinition.to, inputDefinition.remapSpec, extract = inputDefinition.extract)
        }
    }

    protected open fun importURL(
        url: URI,
        dest: String = ".",
        remapSpec: List<String>? = null,
        mirrors: List<URI> = listOf(),
        tryInOrder: Boolean = false,
        extract: Boolean? = null
    ) {
        when (url.scheme) {
            "file" -> importVolatileFile(build.originDirectory.resolve(Paths.get(url).toString()), Path.of(dest), remapSpec, extract)
            in DownloadTask.supportedProtocols -> {
                // Each download URL gets its own DownloadTask, which becomes a build dependency
                // through Import.Task.
                val downloadTask = DownloadTask(build, url, mirrors, tryInOrder)
                importTask(Callable<SummarizablePathTask> { downloadTask }, Path.of(dest), remapSpec, extract = extract)
            }
            else -> throw UserError("Unsupported URL protocol `${url.scheme}`")
        }
    }

    private sealed class Import(val dest: Path, val remapSpec: List<String>?, val extract: Boolean?) : Summarizable {
        abstract val path: Path

        class VolatileFile(override val path: Path, dest: Path, remapSpec: List<String>?, extract: Boolean?) : Import(dest, remapSpec, extract) {
            /**
             * Computed once per import, either as a metadata hash of the path or as
             * "non-existent", so the cache key changes when the file appears or its metadata
             * changes.
             */
            private val fingerprint by lazy {
                when {
                    path.notExists() -> "non-existent"
                    else -> Shell(Path.of(".")).use { it.hash(path, "fingerprint-metadata") }
                }
            }

            override fun summarize(): String {
                return "$fingerprint -> $dest"
            }

        }

        class Task(
            private val taskLambda: Callable<SummarizablePathTask>, dest: Path,
            remapSpec: List<String>?, val rootPathInTask: String,
            extract: Boolean?
        ) : Import(dest, remapSpec, extract) {
            /**
             * The task is created on first use, whether that comes from dependencies, path or
             * summarize().
             */
            val task: SummarizablePathTask by lazy { taskLambda.call() }
            override val path: Path
                get() {
                    // The task's result must be a Path; any other type makes this cast throw.
                    val result = task.result as Path
                    return when {
                        // rootPathInTask is applied only when the result is a directory; a file
                        // result is imported directly.
                        result.isDirectory() -> result.resolve(rootPathInTask)
                        else -> result
                    }
                }

            override fun summarize(): String {
                return "${task.summarize()} -> $dest"
            }

        }

        /**
         * This produces, e.g., "[<summary> -> dest] /path (extract)", followed by one "  Remap
         * rule: " line per rule.
         */
        override fun toString(): String {
            return buildString {
                append('[')
                append(summarize())
                append("] ")
                append(path)
                extract?.let {
                    append(" ")
                    when {
                        it -> append("(extract)")
                        else -> append("(don't extract)")
                    }
                }
                remapSpec?.let {
                    appendLine()
                    append(it.joinToLines(prefix = "  Remap rule: "))
                }
            }
        }
    }
}
