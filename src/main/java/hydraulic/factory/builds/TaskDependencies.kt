package hydraulic.factory.builds

import hydraulic.factory.tasks.BuildTask

/**
 * The tasks that must be built before the task that has them.
 */
class TaskDependencies(val tasks: List<BuildTask>)
