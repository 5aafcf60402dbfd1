package hydraulic.factory.tasks.cached

import hydraulic.factory.builds.Summarizable
import hydraulic.factory.tasks.BuildTask
import java.nio.file.Path

/**
 * A task whose build yields a path, null until it is built.
 */
interface SummarizablePathTask : BuildTask, Summarizable {
    val result: Path?
}
