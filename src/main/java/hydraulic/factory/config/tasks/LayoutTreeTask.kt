/*
 * Layout tree task defined by config: the build and dependencies logic comes from
 * AbstractLayoutTreeTask, and other BuildTask members come from the delegate. Imports are taken
 * from the "inputs" config key.
 */
package hydraulic.factory.config.tasks

import hydraulic.factory.builds.TaskDependencies
import hydraulic.factory.config.AbstractLayoutTreeTask
import hydraulic.factory.config.ConfigDefinedTask
import hydraulic.factory.config.InputDefinition
import hydraulic.factory.tasks.BuildTask
import hydraulic.shell.Shell

class LayoutTreeTask(private val delegate: ConfigDefinedTask) :
    AbstractLayoutTreeTask(delegate.build, 1),
    BuildTask by delegate {

    /**
     * Both the superclass and the delegate supply this member, so Kotlin requires an explicit
     * override; it picks the superclass version.
     */
    override fun build(shell: Shell) {
        super.build(shell)
    }

    override val dependencies: TaskDependencies
        get() = super.dependencies

    override fun calculateImports() {
        importFromInputDefinitions(
            InputDefinition.fromConfig("inputs", delegate.config)
        )
    }
}
