/*
 * Runs SponsorBlockClient against throwaway HTTP servers on the loopback address. Each FakeServer
 * answers with one fixed status and body and records the path and X-SKIP-CACHE header of every
 * request. Tests use those records to check which server was hit, how often, and with which
 * headers. Every server registers itself in a shared list that the @After hook stops. The entry
 * and seg helpers build JSON bodies with ranges in seconds, which the client reports in
 * milliseconds.
 */
package io.github.mirerex.bilisb.net

import com.sun.net.httpserver.HttpServer
import io.github.mirerex.bilisb.model.SponsorBlockConfig
import io.github.mirerex.bilisb.model.SponsorBlockQuery
import java.io.IOException
import java.net.InetSocketAddress
import java.net.MalformedURLException
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SponsorBlockClientTest {
    private val bvid = "BV1xx411c7mD"
    private val query = SponsorBlockQuery(bvid, 1L)
    private val servers = mutableListOf<FakeServer>()

    /** A local server on a free port that answers every request with [status] and [body]. */
    private inner class FakeServer(status: Int, body: String) {
        val paths = mutableListOf<String>()
        val skipCacheHeaders = mutableListOf<String?>()
        // Port 0 lets the system pick a free port. The address property reads that port back,
        // which works only because server is declared, and so started, before address.
        private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { exchange ->
                paths += exchange.requestURI.path
                // getFirst yields null when the header is absent, which is what
                // ignoreCacheAddsNoCacheHeaders expects for a normal fetch.
                skipCacheHeaders += exchange.requestHeaders.getFirst("X-SKIP-CACHE")
                val bytes = body.toByteArray()
                exchange.sendResponseHeaders(status, bytes.size.toLong())
                exchange.responseBody.use { it.write(bytes) }
            }
            start()
        }
        val address = "http://127.0.0.1:${server.address.port}"

        init { servers += this }

        fun stop() = server.stop(0)
    }

    @After
    fun stopServers() = servers.forEach { it.stop() }

    /**
     * With no backup the address is blank, which SponsorBlockConfig treats as having no backup.
     */
    private fun client(primary: FakeServer, backup: FakeServer? = null) =
        SponsorBlockClient(SponsorBlockConfig(primary.address, backup?.address ?: ""), logger = {})

    private fun entry(video: String, vararg segments: String) =
        """{"videoID":"$video","segments":[${segments.joinToString(",")}]}"""

    private fun seg(start: Double, end: Double, uuid: String, category: String = "sponsor", action: String = "skip") =
        """{"segment":[$start,$end],"category":"$category","actionType":"$action","UUID":"$uuid","videoDuration":600.0}"""

    /**
     * The primary answers 503, so the client moves to the backup after one primary request. The
     * segments come back sorted by start, a at 1 s before b at 5 s, and 1.0–3.0 s becomes
     * 1000–3000 ms. The backup path ends in the four-character hash prefix of bvid.
     */
    @Test
    fun fetchFailsOverToBackupOn5xxAndUsesHashPrefix() {
        val primary = FakeServer(503, "down")
        val backup = FakeServer(200, "[${entry(bvid, seg(5.0, 9.0, "b"), seg(1.0, 3.0, "a"))}]")

        val result = client(primary, backup).fetchSkipSegments(query, ignoreCache = false)

        assertEquals(200, result.statusCode)
        assertEquals(listOf("a", "b"), result.segments.map { it.uuid })
        assertEquals(listOf(1000L, 3000L), result.segments[0].segmentArray.toList())
        assertEquals(listOf("/api/skipSegments/4df8"), backup.paths)
        assertEquals(1, primary.paths.size)
    }

    /**
     * A 404 is not a server error, so the client returns that status and body unchanged and never
     * calls the backup.
     */
    @Test
    fun non5xxFailureIsReturnedWithoutBackup() {
        val primary = FakeServer(404, "Not Found")
        val backup = FakeServer(200, "[]")

        val result = client(primary, backup).fetchSkipSegments(query, ignoreCache = false)

        assertEquals(404, result.statusCode)
        assertEquals("Not Found", result.body)
        assertTrue(result.segments.isEmpty())
        assertTrue(backup.paths.isEmpty())
    }

    /**
     * A 200 whose body is not JSON counts as a failure. The client tries the backup, which answers
     * 500, then the primary again, and returns that second primary answer marked parseFailed.
     */
    @Test
    fun unparsableBodyTriesBackupThenRetriesPrimary() {
        val primary = FakeServer(200, "{broken")
        val backup = FakeServer(500, "down")

        val result = client(primary, backup).fetchSkipSegments(query, ignoreCache = false)

        assertEquals(200, result.statusCode)
        assertTrue(result.parseFailed)
        assertEquals(2, primary.paths.size)
        assertEquals(1, backup.paths.size)
    }

    @Test
    fun ignoreCacheAddsNoCacheHeaders() {
        val primary = FakeServer(200, "[]")
        val client = client(primary)

        client.fetchSkipSegments(query, ignoreCache = true)
        client.fetchSkipSegments(query, ignoreCache = false)

        // ignoreCache true sends X-SKIP-CACHE: 1, and false sends no such header.
        assertEquals(listOf("1", null), primary.skipCacheHeaders)
    }

    /**
     * close followed by shutdown raises no error, and after close the fetch reports status -1 with
     * a null body.
     */
    @Test
    fun closedClientReturnsMinusOne() {
        val client = SponsorBlockClient()
        client.close()
        client.shutdown()

        val result = client.fetchSkipSegments(query, ignoreCache = false)

        assertEquals(-1, result.statusCode)
        assertNull(result.body)
    }

    @Test
    fun endpointStripsTrailingSlashesAndUsesHashPrefix() {
        // Both trailing slashes are removed, and endpointFor builds the same path on whatever base
        // address it is given.
        val client = SponsorBlockClient(SponsorBlockConfig(serverAddress = "http://sb.local//"), logger = {})

        assertEquals("http://sb.local/api/skipSegments/4df8", client.endpointForBvid(bvid))
        assertEquals("http://other/api/skipSegments/b8ea", client.endpointFor("http://other", "BV1unknown00"))
    }

    @Test
    fun parseKeepsMatchingVideoFiltersSanitizesAndSorts() {
        val config = SponsorBlockConfig(enabledCategories = setOf("sponsor", "intro"), enabledActionTypes = setOf("skip", "full"))
        val client = SponsorBlockClient(config, logger = {})
        val raw = "[" + entry("BVother", seg(0.0, 5.0, "other")) + "," + entry(
            bvid,
            seg(20.0, 30.0, "late", category = "intro"),
            seg(12.5, 30.2509, "early"),
            seg(1.0, 2.0, "music", category = "music_offtopic"),
            seg(1.0, 2.0, "mute", action = "mute"),
            seg(10.0, 10.2, "short"),
            seg(600.0, 605.1, "pastEnd"),
            seg(-1.0, 2.0, "negative"),
            seg(90000.0, 90001.0, "tooLong"),
            seg(5.0, 4.0, "reversed"),
            """{"segment":[0],"actionType":"full","UUID":"marker"}""",
            """{"segment":[0,3],"actionType":"full","UUID":"badMarker"}""",
            """{"segment":[1,2]}""",
        ) + "]"

        // The BVother entry is ignored, intro and sponsor skips pass, and music_offtopic and mute
        // do not. The 0.2 s, past-600 s, negative, 90000 s, reversed, two-value full and bare
        // segments are all dropped. The one-value full marker stays as 0–0 ms with category
        // sponsor. Results sort by start, and 30.2509 s becomes 30250 ms.
        val segments = client.parseSegmentsForVideo(bvid, raw)

        assertEquals(listOf("marker", "early", "late"), segments.map { it.uuid })
        assertEquals(listOf(0L, 0L), segments[0].segmentArray.toList())
        assertEquals("sponsor", segments[0].category)
        assertEquals(listOf(12500L, 30250L), segments[1].segmentArray.toList())
        assertTrue(client.parseSegmentsForVideo(bvid, " ").isEmpty())
    }

    @Test
    fun retryRequestRetriesIoExceptionsOnlyWithBackoff() {
        val client = SponsorBlockClient(logger = {})
        var attempts = 0
        val started = System.nanoTime()

        val failure = client.retryRequest(3, onFailure = { it }) { attempts++; throw IOException("io $attempts") }

        // Three IOExceptions mean three attempts. onFailure receives the last one, and the waits
        // between attempts add up to at least 1.5 s.
        assertEquals(3, attempts)
        assertEquals("io 3", failure.message)
        assertTrue(System.nanoTime() - started >= 1_500_000_000L)

        attempts = 0
        // MalformedURLException is itself an IOException, yet the client gives up after a single
        // attempt.
        assertTrue(client.retryRequest(3, onFailure = { it }) { attempts++; throw MalformedURLException() } is MalformedURLException)
        assertEquals(1, attempts)
        // With a count of 0 the block still runs once, and its value is returned.
        assertEquals("ok", client.retryRequest(0, onFailure = { "failed" }) { "ok" })
    }
}
