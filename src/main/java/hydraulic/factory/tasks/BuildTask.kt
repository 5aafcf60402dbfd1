/*
 * Build.build builds a task's dependencies before calling its build.
 */
package hydraulic.factory.tasks

import hydraulic.factory.builds.TaskDependencies
import hydraulic.shell.Shell

interface BuildTask {
    val cliName: String
    val dependencies: TaskDependencies
    fun build(shell: Shell)
}
