package hydraulic.factory.config

import com.typesafe.config.Config
import com.typesafe.config.ConfigException
import com.typesafe.config.ConfigObject
import com.typesafe.config.ConfigOrigin
import com.typesafe.config.ConfigValue
import com.typesafe.config.ConfigValueType
import hydraulic.config.opt
import hydraulic.config.read
import hydraulic.kotlin.utils.text.splitArrow
import hydraulic.utils.error.UserError
import hydraulic.utils.grabbag.UserInput
import org.tinylog.kotlin.Logger
import java.net.URI
import java.nio.file.Path
import java.nio.file.Paths
import java.util.Base64

/**
 * A utility class to allow us to store pairs of input source URLs along with where they'll be
 * downloaded/copied to. If [to] is blank, then the URLs must resolve to file names.
 *
 * Despite the name of this class, the [originalSpec] isn't necessarily an individual URL.
 * It can contain wildcards. So it can be a lazy source of many URLs. Callers use [expandToURLs]
 * to handle resolving the spec into a list of URLs.
 *
 * [originalSpec] may be a valid URL, or may be a wildcard referring to files in the current dir.
 */
data class InputDefinition(
    val originalSpec: String,
    val origin: ConfigOrigin,
    val to: String = "",
    val remapSpec: List<String>? = null,
    val extract: Boolean? = null
) {
    companion object {
        @JvmField
        val SUPPORTED_URL_SCHEMES = setOf("http", "https", "mvn", "file", "jrt", "data", "task")

        fun fromConfigValues(values: List<ConfigValue>): List<InputDefinition> {
            // NULL entries give null and are dropped, so the result can be shorter than the input.
            return values.mapNotNull(::fromConfigValue)
        }

        fun fromConfig(path: String, config: Config): List<InputDefinition> {
            // A null result from read yields an empty list.
            return config.read<List<ConfigValue>>(path)?.let { fromConfigValues(it) } ?: emptyList()
        }

        fun fromConfigValue(it: ConfigValue): InputDefinition? {
            return if (it.valueType() == ConfigValueType.STRING) {
                val str = it.unwrapped() as String
                // Support syntax like "inputURL -> outputFile". UserErrors are expected.
                val (inputSpec, outName) = try {
                    str.splitArrow()
                } catch (e: IllegalArgumentException) {
                    throw UserError("Couldn't parse arrow syntax in input", e)
                }
                if (outName == null) {
                    // With no arrow, the whole original string is kept as the spec.
                    InputDefinition(str, it.origin())
                } else {
                    // A leading slash on the destination is ignored.
                    InputDefinition(inputSpec, it.origin(), outName.removePrefix("/"))
                }
            } else if (it.valueType() == ConfigValueType.OBJECT) {
                fromConfigObject(it)
            } else if (it.valueType() == ConfigValueType.NULL) {
                // This may occur if the user writes "null". Just ignore.
                null
            } else {
                // Lists, numbers and booleans are rejected here; a nested list usually comes from
                // appending a list with '+='.
                throw UserError("Inputs must be either strings or objects. If using '+=' make sure you don't write 'inputs += [\"foo.com\"]', as that would try to add a list inside another list.")
            }
        }

        private fun fromConfigObject(it: ConfigValue): InputDefinition {
            class InputConfigView(obj: Config) {
                val from: String? by obj.opt()
                val content: String? by obj.opt(preread = false)
                val to: String? by obj.opt()
                val remap: List<String>? by obj.opt()
                val extract: Boolean? by obj.opt()
            }

            val view = InputConfigView((it as ConfigObject).toConfig())
            // content is read lazily, so an unresolved substitution throws only here and becomes
            // placeholder text rather than failing creation of the view.
            val content = try {
                view.content
            } catch (e: ConfigException.NotResolved) {
                "<unresolved>"
            }
            // When both 'from' and 'content' are present, 'from' wins and content is ignored.
            val url = view.from ?: if (content == null) {
                throw UserError("An input object must have either a 'from' or 'content' key.")
            } else {
                // Inline content is turned into a base64 data: URL written to the explicit 'to' file.
                if (view.to == null)
                    throw UserError("An input object with explicit content must have a 'to' field giving the file name.")
                "data:${Base64.getUrlEncoder().encodeToString(content.toByteArray())}"
            }
            return InputDefinition(url, it.origin(), view.to ?: "", view.remap, view.extract)
        }
    }

    override fun toString() = buildString {
        append(originalSpec)
        if (to.isNotBlank()) {
            append(" -> ")
            append(to)
        }
        append(" ($origin)")
        // Each remap line goes on its own line after the summary.
        if (remapSpec != null && remapSpec.isNotEmpty()) {
            appendLine()
            for (line in remapSpec)
                appendLine(line)
        }
    }

    /**
     * Expands [originalSpec] and returns a list of the URLs it refers to.
     * Relative paths are resolved against the directory of the config file [origin] comes from,
     * or against [alternateOrigin] if that isn't known.
     */
    fun expandToURLs(alternateOrigin: Path?): List<URI> {
        val urls = try {
            // A file name starting with "merge of" is not used as a path, so such origins fall
            // back to alternateOrigin just like origins with no file name.
            UserInput.lazyInputToURLs(origin.filename()?.takeIf { !it.startsWith("merge of") }?.let { Paths.get(it).parent } ?: alternateOrigin, originalSpec)
        } catch (e: Exception) {
            // Context is logged before rethrowing, so the original exception still reaches the
            // caller.
            Logger.error { "Unable to expand URI list to URLs.\norigin: $origin\nalternateOrigin: $alternateOrigin\noriginalSpec: $originalSpec" }
            throw e
        }
        for (url in urls) {
            UserError.verify(url.scheme in SUPPORTED_URL_SCHEMES, "URL scheme ${url.scheme} isn't in the supported set: ${SUPPORTED_URL_SCHEMES.joinToString()}")
            // "data:" URLs don't refer to any file names, so better specify where it goes.
            if (url.scheme == "data")
                UserError.verify(to != "", "A data: URL must specify the destination file, as no file name can be inferred.")
        }
        return urls
    }
}
