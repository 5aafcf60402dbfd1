package hydraulic.shell

import hydraulic.utils.error.UserError
import java.io.BufferedInputStream
import java.io.InputStream
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.util.HexFormat
import kotlin.io.path.createDirectories
import kotlin.io.path.createSymbolicLinkPointingTo
import kotlin.io.path.deleteIfExists
import kotlin.io.path.fileSize
import kotlin.io.path.getLastModifiedTime
import kotlin.io.path.isDirectory
import kotlin.io.path.isSymbolicLink
import kotlin.io.path.name
import kotlin.io.path.readBytes
import kotlin.io.path.readSymbolicLink
import org.apache.commons.compress.archivers.ArchiveException
import org.apache.commons.compress.archivers.ArchiveInputStream
import org.apache.commons.compress.archivers.ArchiveStreamFactory
import org.apache.commons.compress.compressors.CompressorException
import org.apache.commons.compress.compressors.CompressorStreamFactory
import org.tinylog.Level
import org.tinylog.kotlin.Logger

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

    /**
     * A file goes into [dest] when that is an existing directory, and otherwise becomes [dest]; a
     * directory's contents are merged into [dest]. copyOptions.remapSpec decides where each file goes.
     */
    fun cp(src: Path, dest: Path) {
        val from = directory.resolve(src)
        val to = directory.resolve(dest).let { if (!from.isDirectory() && it.isDirectory()) it.resolve(from.name) else it }
        log("cp $from $to")
        if (from.isDirectory()) copyTree(from, from, to) else copyEntry(from, from, to.parent, to.fileName)
    }

    private fun copyTree(root: Path, from: Path, to: Path) {
        to.createDirectories()
        Files.walk(from).use { paths ->
            for (path in paths) if (path != from) copyEntry(root, path, to, from.relativize(path))
        }
    }

    /**
     * Copies [path], of the tree at [root], to [relative] under [base], or where
     * copyOptions.remapSpec puts it. With a remap, directories come only with their files.
     */
    private fun copyEntry(root: Path, path: Path, base: Path, relative: Path) {
        val remapSpec = copyOptions.remapSpec
        if (remapSpec != null && path.isDirectory(LinkOption.NOFOLLOW_LINKS)) return
        val target = base.resolve(if (remapSpec == null) relative else remapSpec.map(relative) ?: return)
        target.parent.createDirectories()
        if (path.isSymbolicLink()) {
            val linkTarget = path.readSymbolicLink()
            val inside = path.parent.resolve(linkTarget).normalize().startsWith(root)
            if (symLinkFollowing == SymlinkFollowing.NO_FOLLOW || inside) {
                target.deleteIfExists()
                target.createSymbolicLinkPointingTo(linkTarget)
                return
            }
            if (path.isDirectory()) return copyTree(path, path, target)
        }
        if (path.isDirectory(LinkOption.NOFOLLOW_LINKS)) target.createDirectories()
        else Files.copy(path, target, StandardCopyOption.REPLACE_EXISTING)
    }

    fun mkdir(dir: Path) {
        directory.resolve(dir).createDirectories()
    }

    /**
     * Extracts a zip, jar, tar, tar.gz or tgz archive into [dest], applying extractOptions.
     */
    fun unzip(archive: Path, dest: Path) {
        val from = directory.resolve(archive)
        val to = directory.resolve(dest)
        log("unzip $from $to")
        // Finding a single root takes a first pass over the entries' names.
        val singleRoot = if (!extractOptions.skipSingleRoot) null else readArchive(from) { _, _ -> }.let { names ->
            names.map { it.substringBefore('/') }.toSet().singleOrNull()?.takeIf { top -> names.all { it.startsWith("$top/") } }
        }
        readArchive(from) { name, stream ->
            val relative = Path.of(if (singleRoot == null) name else name.removePrefix(singleRoot).removePrefix("/"))
            if (relative.toString().isEmpty()) return@readArchive
            val target = extractOptions.remapSpec.let { if (it == null) relative else it.map(relative) } ?: return@readArchive
            val file = to.resolve(target.toString())
            file.parent.createDirectories()
            Files.copy(stream, file, StandardCopyOption.REPLACE_EXISTING)
        }
    }

    /**
     * Calls [action] with each file of the archive and its contents, and gives the names of all entries,
     * directories with a trailing "/".
     */
    private fun readArchive(archive: Path, action: (String, InputStream) -> Unit): List<String> {
        val names = mutableListOf<String>()
        BufferedInputStream(Files.newInputStream(archive)).use { raw ->
            val input = try {
                BufferedInputStream(CompressorStreamFactory().createCompressorInputStream(raw))
            } catch (e: CompressorException) {
                raw
            }
            val entries = try {
                ArchiveStreamFactory().createArchiveInputStream<ArchiveInputStream<*>>(input)
            } catch (e: ArchiveException) {
                throw UserError("Can't extract $archive: ${e.message}", e)
            }
            while (true) {
                val entry = entries.nextEntry ?: break
                val name = entry.name.removePrefix("./").removePrefix("/")
                if (name.isEmpty()) continue
                names += if (entry.isDirectory) name.removeSuffix("/") + "/" else name
                if (!entry.isDirectory) action(name, entries)
            }
        }
        return names
    }

    private fun log(message: String) {
        when (loggingLevel) {
            Level.TRACE -> Logger.trace(message)
            Level.DEBUG -> Logger.debug(message)
            Level.INFO -> Logger.info(message)
            Level.WARN -> Logger.warn(message)
            Level.ERROR -> Logger.error(message)
            Level.OFF -> {}
        }
    }

    override fun close() {}

    companion object {
        val supportedArchiveExtensions = listOf(".zip", ".jar", ".tar", ".tar.gz", ".tgz")
    }
}
