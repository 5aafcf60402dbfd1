package hydraulic.shell

import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest
import java.util.HexFormat
import kotlin.io.path.fileSize
import kotlin.io.path.getLastModifiedTime
import kotlin.io.path.isDirectory
import kotlin.io.path.readBytes
import org.tinylog.Level

/**
 * File operations on paths relative to a directory.
 */
class Shell(private val directory: Path) : AutoCloseable {
    enum class SymlinkFollowing {
        /** Links are copied as links. */
        NO_FOLLOW,
        /** A link that points inside the copied tree stays a link; one that points outside is copied as its target. */
        FOLLOW_EXTERNAL,
    }

    class CopyOptions {
        var remapSpec: RemapSpec? = null
    }

    class ExtractOptions {
        var remapSpec: RemapSpec? = null
        var skipSingleRoot = false
    }

    var loggingLevel: Level = Level.DEBUG
    var symLinkFollowing = SymlinkFollowing.NO_FOLLOW
    val copyOptions = CopyOptions()
    val extractOptions = ExtractOptions()

    fun dir(): Path = directory

    operator fun Path.div(other: Path): Path = resolve(other)

    /**
     * [mode] "fingerprint-metadata" hashes the names, sizes and modification times of a file or
     * tree; a digest name such as "SHA-256" hashes the names and contents.
     */
    fun hash(path: Path, mode: String): String {
        val metadataOnly = mode == "fingerprint-metadata"
        val digest = MessageDigest.getInstance(if (metadataOnly) "SHA-256" else mode)
        val root = directory.resolve(path)
        val files = if (root.isDirectory()) Files.walk(root).use { it.sorted().toList() } else listOf(root)
        for (file in files) {
            digest.update("${root.relativize(file)}\n".toByteArray())
            if (file.isDirectory()) continue
            if (metadataOnly) digest.update("${file.fileSize()} ${file.getLastModifiedTime()}\n".toByteArray())
            else digest.update(file.readBytes())
        }
        return HexFormat.of().formatHex(digest.digest())
    }

    fun cp(src: Path, dest: Path): Unit = TODO("issue 3")

    fun mkdir(dir: Path): Unit = TODO("issue 3")

    fun unzip(archive: Path, dest: Path): Unit = TODO("issue 3")

    override fun close() {}

    companion object {
        val supportedArchiveExtensions: List<String> get() = TODO("issue 3")
    }
}
