package hydraulic.factory.builds

import hydraulic.factory.tasks.BuildTask
import hydraulic.factory.tasks.cached.CachedTreeTask
import hydraulic.factory.tasks.cached.SummarizablePathTask
import hydraulic.shell.Shell
import hydraulic.utils.error.UserError
import java.nio.file.Path
import java.util.IdentityHashMap

/**
 * The tasks of one config file, and the builds of them. Relative paths are resolved against
 * [originDirectory]; cached tasks keep their entries under [cacheDirectory].
 */
class Build(val originDirectory: Path, val cacheDirectory: Path) {
    val tasks = LinkedHashMap<String, BuildTask>()
    private val built = IdentityHashMap<BuildTask, Path?>()

    /**
     * [result] is the path that [spec] names; when it lies in a task, [task] is that task and
     * [pathInTask] the rest of the spec ("." for the task itself).
     */
    class ResolvedPath(val result: Path, val task: BuildTask?, val pathInTask: String?)

    fun add(tasks: List<BuildTask>) {
        for (task in tasks) this.tasks[task.cliName] = task
    }

    fun task(name: String): BuildTask =
        tasks[name] ?: tasks["$name/"] ?: throw UserError("No task is called $name; the tasks are: ${tasks.keys.joinToString()}")

    fun resolvePath(fromTask: BuildTask, spec: String): ResolvedPath {
        val path = originDirectory.resolve(spec).normalize()
        for ((name, task) in tasks) {
            if (spec == name.removeSuffix("/") || spec == name) return ResolvedPath(path, task, ".")
            if (spec.startsWith(name)) return ResolvedPath(path, task, spec.removePrefix(name))
        }
        return ResolvedPath(path, null, null)
    }

    /**
     * Builds the task after its dependencies, each task once, and gives its result path, if it has one.
     */
    fun build(task: BuildTask): Path? {
        if (built.containsKey(task)) return built[task]
        for (dependency in task.dependencies.tasks) build(dependency)
        if (task is CachedTreeTask) task.buildOrLoad() else Shell(originDirectory).use { task.build(it) }
        return (task as? SummarizablePathTask)?.result.also { built[task] = it }
    }
}
