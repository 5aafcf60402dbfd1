package hydraulic.factory.config

import com.typesafe.config.Config
import hydraulic.factory.builds.Build
import hydraulic.factory.builds.TaskDependencies
import hydraulic.factory.tasks.BuildTask
import hydraulic.shell.Shell

/**
 * The task named [cliName] as its config defines it; config-defined task types are made from it.
 */
class ConfigDefinedTask(val build: Build, override val cliName: String, val config: Config) : BuildTask {
    override val dependencies = TaskDependencies(emptyList())

    override fun build(shell: Shell) {}

    override fun toString(): String = cliName
}
