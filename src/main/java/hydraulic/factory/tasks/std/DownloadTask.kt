package hydraulic.factory.tasks.std

import hydraulic.factory.builds.Build
import hydraulic.factory.builds.TaskDependencies
import hydraulic.factory.tasks.cached.CachedTreeTask
import hydraulic.shell.Shell
import java.net.URI

class DownloadTask(build: Build, url: URI, mirrors: List<URI>, tryInOrder: Boolean) : CachedTreeTask(build, 1) {
    override val cliName: String get() = TODO("issue 4")
    override val dependencies: TaskDependencies get() = TODO("issue 4")
    override val cacheKey: String get() = TODO("issue 4")
    override fun build(shell: Shell): Unit = TODO("issue 4")

    companion object {
        val supportedProtocols = setOf("http", "https", "jrt", "data")
    }
}
