/*
 * Builds BuildTask objects from Typesafe Config blocks. fromGroup walks the top-level object
 * entries of a group, checks each key, and hands each block to from. from reads the "by" setting
 * and first tries it as a full class name. If that fails, it turns it into a class name and
 * searches every scanned package. It then calls the class's single-argument constructor with a
 * ConfigDefinedTask. A package can be scanned only once the class loader has defined it, which is
 * why init loads ExecTask before registering its package.
 */
package hydraulic.factory.config

import com.typesafe.config.Config
import com.typesafe.config.ConfigObject
import com.typesafe.config.ConfigValueType

import hydraulic.factory.builds.Build
import hydraulic.factory.tasks.BuildTask
import hydraulic.kotlin.utils.text.CasingStyle
import hydraulic.kotlin.utils.text.fromKebabCaseTo
import hydraulic.utils.error.UserError

import java.lang.reflect.InvocationTargetException

import org.tinylog.kotlin.Logger

class ConfigDefinedTaskFactory @JvmOverloads constructor(
    private val build: Build,
    classLoader: ClassLoader? = null
) {

    /**
     * Falls back to the loader that loaded this factory when none is given.
     */
    private val classLoader: ClassLoader = classLoader ?: javaClass.classLoader
    /**
     * A HashSet has no set iteration order, so if two scanned packages hold the same class name,
     * which one wins is not fixed.
     */
    private val packages = hashSetOf<Package>()

    init {
        // Loading a class from the package makes the package defined for the class loader.
        val pkg = "hydraulic.factory.config.tasks"
        Class.forName("$pkg.ExecTask")
        addScannedPackage(pkg)
    }

    fun addScannedPackage(name: String) {
        // getDefinedPackage returns null until some class of that package has been loaded by this
        // loader, hence the requireNotNull.
        val pkg = classLoader.getDefinedPackage(name)
        requireNotNull(pkg) { "Package $name not yet loaded." }
        packages.add(pkg)
    }

    /**
     * Entries whose value isn't an object are silently skipped; keys with spaces or upper-case
     * letters, or not ending in "/", raise UserError.
     */
    fun fromGroup(config: Config): List<BuildTask> {
        return config.root().entries
            .filter { (_, v) -> v.valueType() == ConfigValueType.OBJECT }
            .map { (key, value) ->
                if (' ' in key || key.any { it.isUpperCase() }) {
                    throw UserError("Task name $key isn't valid: should be all lower case and without spaces e.g. processed-things")
                }

                UserError.verify(key.endsWith("/"), "$key not a directory")

                this.from(
                    key,
                    (value as ConfigObject).toConfig()
                )
            }
    }

    fun from(cliName: String, config: Config): BuildTask {
        val by = config.getString("by")
        try {
            val clazz = try {
                // A "by" holding a fully qualified class name resolves here without any package
                // search.
                Class.forName(by, true, classLoader).asSubclass(BuildTask::class.java)
            } catch (e: ClassNotFoundException) {
                // For example, by = "exec" becomes "exec-task", which in PascalCase is ExecTask
                // and is then tried in each scanned package.
                val className = "$by-task".fromKebabCaseTo(CasingStyle.PASCAL_CASE)
                val classNames = packages.asSequence().map { "${it.name}.$className" }

                var foundClass: Class<out BuildTask>? = null
                for (name in classNames) {
                    try {
                        foundClass = Class.forName(name, true, classLoader).asSubclass(BuildTask::class.java)
                        Logger.trace { "Task type $by resolved to $name" }
                        break
                    } catch (e: ClassNotFoundException) {
                        Logger.trace { "Task type $by not found as $name" }
                    }
                }
                // Only reached when every scanned package lacked the class.
                foundClass ?: throw UserError("Class name $className not found in any configured package (tried ${packages.joinToString()})")
            }
            // Picks the first public constructor whose only parameter can accept a
            // ConfigDefinedTask.
            val ctor =
                clazz.constructors
                    .firstOrNull { ctor -> ctor.parameterCount == 1 && ConfigDefinedTask::class.java.isAssignableFrom(ctor.parameterTypes[0]) }
                    ?: throw UserError("Task $by doesn't have a compatible constructor - not meant to be config defined?")

            return ctor.newInstance(
                ConfigDefinedTask(build, cliName, config)
            ) as BuildTask
        } catch (e: InvocationTargetException) {
            // Rethrows the exception thrown inside the task constructor so the real error surfaces
            // instead of the reflection wrapper.
            throw e.cause!!
        } catch (e: ClassNotFoundException) {
            throw UserError("Class name $by for task $cliName could not be found.")
        } catch (e: ClassCastException) {
            // asSubclass throws ClassCastException when the named class doesn't extend BuildTask.
            throw UserError("Class $by is not a build task.")
        }
    }
}
