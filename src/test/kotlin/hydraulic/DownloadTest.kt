/*
 * Serves two files from a local HTTP server and builds a layout-tree task whose inputs are those
 * URLs and an inline content. It counts the server's requests to check that the cache stops
 * refetching.
 */
package hydraulic

import com.sun.net.httpserver.HttpServer
import hydraulic.utils.error.UserError
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.nio.file.Path
import java.util.concurrent.atomic.AtomicInteger
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.io.path.readText
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import org.junit.jupiter.api.io.TempDir

class DownloadTest {
    @TempDir
    lateinit var dir: Path

    /**
     * Port 0 lets the system pick a free port, which base reads back.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val requests = AtomicInteger()
    private val base get() = "http://127.0.0.1:${server.address.port}"

    @BeforeTest
    fun serve() {
        val zip = ByteArrayOutputStream().also { bytes ->
            ZipOutputStream(bytes).use { it.putNextEntry(ZipEntry("z.txt")); it.write("zipped".toByteArray()) }
        }.toByteArray()
        val files = mapOf("/a.txt" to "served".toByteArray(), "/b.zip" to zip)
        server.createContext("/") { exchange ->
            requests.incrementAndGet()
            val body = files[exchange.requestURI.path]
            // An unknown path gets a 404 with length -1, meaning no body.
            exchange.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
            body?.let { exchange.responseBody.write(it) }
            exchange.close()
        }
        server.start()
    }

    @AfterTest
    fun stop() = server.stop(0)

    private fun layout(inputs: String): Path {
        val build = buildOf(dir, """tasks { "out/" { by = layout-tree, inputs = [$inputs] } }""")
        // The !! expects the layout task to give a result path.
        return build.build(build.task("out"))!!
    }

    @Test
    fun `http and data inputs are fetched into the cache, once`() {
        val inputs = """"$base/a.txt", "$base/b.zip -> b", { content = "inline", to = "c.txt" }"""
        val tree = layout(inputs)
        assertEquals("served", tree.resolve("a.txt").readText())
        assertEquals("zipped", tree.resolve("b/z.txt").readText())
        assertEquals("inline", tree.resolve("c.txt").readText())
        // Two requests, one per URL; the inline content makes none.
        assertEquals(2, requests.get())
        // The second build returns the same tree without a new request.
        assertEquals(tree, layout(inputs))
        assertEquals(2, requests.get())
    }

    @Test
    fun `a URL that can't be fetched is a UserError naming it`() {
        val error = assertFailsWith<UserError> { layout(""""$base/missing.txt"""") }
        // These texts come from DownloadTask: the first line of its UserError, and the IOException
        // that fetch raises for a non-200 status.
        assertTrue("Couldn't download $base/missing.txt." in error.message!!, error.message)
        assertTrue("HTTP 404" in error.message!!, error.message)
    }
}
