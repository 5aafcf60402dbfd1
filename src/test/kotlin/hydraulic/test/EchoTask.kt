package hydraulic.test

import hydraulic.factory.config.ConfigDefinedTask
import hydraulic.factory.tasks.BuildTask

/**
 * A task type outside the factory's own package.
 */
class EchoTask(delegate: ConfigDefinedTask) : BuildTask by delegate
