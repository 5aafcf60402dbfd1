/*
 * Error raised when an automatic argument dependency names a task whose type yields no path; the
 * message gives its CLI name and class.
 */
package hydraulic.factory.config.tasks

import hydraulic.factory.tasks.BuildTask
import hydraulic.utils.error.UserError

class InvalidDependency(foundTask: BuildTask) :
    UserError(
        "Automatic argument dependency on ${foundTask.cliName} can't be satisfied " +
                "as tasks of type ${foundTask::class.java.simpleName} don't yield a path."
    )
