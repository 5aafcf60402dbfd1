package hydraulic.app

import com.typesafe.config.ConfigException
import com.typesafe.config.ConfigFactory
import hydraulic.factory.builds.Build
import hydraulic.factory.config.ConfigDefinedTaskFactory
import hydraulic.utils.error.UserError
import java.nio.file.Path
import kotlin.io.path.isRegularFile
import kotlin.system.exitProcess

/**
 * Reads the config file and makes the tasks of its "tasks" object, with the cache beside the file.
 */
fun loadBuild(configPath: Path): Build {
    val configFile = configPath.toAbsolutePath().normalize()
    UserError.verify(configFile.isRegularFile(), "Config file $configFile doesn't exist.")
    val config = ConfigFactory.parseFile(configFile.toFile()).resolve()
    val build = Build(configFile.parent, configFile.parent.resolve(".cache"))
    build.add(ConfigDefinedTaskFactory(build).fromGroup(config.getConfig("tasks")))
    return build
}

/**
 * CONFIG TASK...: builds each named task of the config file and prints its result path.
 */
fun main(args: Array<String>) {
    try {
        UserError.verify(args.isNotEmpty(), "Usage: CONFIG TASK...")
        val build = loadBuild(Path.of(args[0]))
        for (name in args.drop(1)) {
            build.build(build.task(name))?.let { println(it) }
        }
    } catch (e: Exception) {
        // A config that HOCON can't parse or lacks a key is the user's error too.
        if (e !is UserError && e !is ConfigException) throw e
        System.err.println(e.message)
        exitProcess(1)
    }
}
