/*
 * Fetches skip segments for a video over HTTP and turns the JSON response into filtered, sorted
 * millisecond ranges. fetchSkipSegments hands each call to a single daemon worker thread, and the
 * caller blocks until it finishes. The worker tries the primary and backup addresses, then retries
 * the primary with growing delays. Each attempt issues one GET whose size-capped body goes through
 * parseSegmentsForVideo, parseSegment and the two sanitize helpers. The closed flag and the
 * executor are shared state: once shutdown has run, a new fetch returns the -1 failure result
 * before any work is submitted.
 */
package io.github.mirerex.bilisb.net

import android.util.Log
import io.github.mirerex.bilisb.model.SponsorBlockConfig
import io.github.mirerex.bilisb.model.SponsorBlockQuery
import io.github.mirerex.bilisb.model.SponsorSegment
import io.github.mirerex.bilisb.util.HashUtils
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URL
import java.util.concurrent.Callable
import java.util.concurrent.ExecutionException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ThreadFactory
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONArray
import org.json.JSONObject

/**
 * SponsorBlock HTTP client.
 *
 * The client only performs the network request and returns parsed segments or detailed errors.
 */
class SponsorBlockClient(
    private val config: SponsorBlockConfig = SponsorBlockConfig(),
    private val logger: (String) -> Unit = { message -> Log.w(TAG, message) },
) : SponsorBlockApi {

    // One worker thread, so concurrent fetchSkipSegments callers are served one at a time in
    // submission order.
    private val fetchExecutor: ExecutorService = newSingleThreadExecutor("SponsorBlock-fetch")
    // Set once by shutdown and read by fetchSkipSegments before submitting; the compareAndSet in
    // shutdown keeps a second close from repeating the teardown.
    private val closed = AtomicBoolean(false)

    fun endpointForBvid(bvid: String): String {
        return endpointFor(config.serverAddress, bvid)
    }

    fun endpointFor(serverAddress: String, bvid: String): String {
        val hashPart = HashUtils.videoIdHashPrefix(bvid)
        // Trailing slashes are stripped so the path joins with a single slash; a base ending in
        // "/" or "//" gives the same URL as one without.
        val base = serverAddress.trimEnd('/')
        return "$base/api/skipSegments/$hashPart"
    }

    /**
     * Fetches skip segments for [query] using the prefix hash endpoint and returns
     * millisecond ranges after category/action type filtering.
     */
    override fun fetchSkipSegments(
        query: SponsorBlockQuery,
        ignoreCache: Boolean,
    ): FetchResult {
        // A closed client returns FETCH_FAILURE (status -1, no segments) instead of going to the
        // executor.
        if (closed.get()) {
            log("fetch skipped: client closed")
            return FETCH_FAILURE
        }
        // Blocks the calling thread until the worker finishes; worker exceptions and interruption
        // of the waiting caller become FETCH_FAILURE.
        return runOn(
            fetchExecutor,
            label = "fetch",
            fallback = FETCH_FAILURE,
        ) { fetchSegmentsWithFallback(query, ignoreCache) }
    }

    /**
     * Tries the primary address first, then a distinct backup when the primary request
     * hits a server error (5xx), a request failure or an unparsable response.
     * Other non-2xx responses and successful responses are returned without consulting the backup.
     * When no address gives a usable response, the primary address is retried.
     */
    private fun fetchSegmentsWithFallback(
        query: SponsorBlockQuery,
        ignoreCache: Boolean,
    ): FetchResult {
        // Keeps the last kept result; stays FETCH_FAILURE when every address threw or answered
        // with a status of 500 or more.
        var lastFailure = FETCH_FAILURE
        for (server in serverCandidates()) {
            // Any exception from one address, such as a connection error, is logged and handled
            // like a null result, so the next address is tried.
            val result = try {
                fetchOnce(server, query, ignoreCache)
            } catch (e: Exception) {
                log("fetch from $server failed: ${e.javaClass.simpleName}: ${e.message}")
                null
            }
            if (result == null) continue
            // A 2xx whose body did not parse falls through and is kept as lastFailure, so the
            // backup still gets a chance.
            if (result.isSuccess && !result.parseFailed) return result
            // For example, a 404 from the primary is returned at once with its status and body,
            // and the backup is not contacted.
            if (!result.isSuccess && result.statusCode !in 500..599) {
                // Non-5xx failures are returned without trying the next address.
                return result
            }
            lastFailure = result
        }
        // Reached only when no address gave a returnable result. The primary is asked up to
        // FETCH_MAX_ATTEMPTS times; IOExceptions are retried after a delay, while a null (5xx)
        // answer ends the retries by returning lastFailure.
        return retryRequest(
            maxRetries = FETCH_MAX_ATTEMPTS,
            onFailure = { lastFailure },
        ) {
            fetchOnce(config.serverAddress, query, ignoreCache) ?: lastFailure
        }
    }

    /** Primary server followed by a distinct, non-blank backup, tried in order. */
    private fun serverCandidates(): List<String> =
        linkedSetOf(config.serverAddress, config.backupServerAddress)
            .filter { it.isNotBlank() }

    /**
     * Single GET attempt against [serverAddress]. Returns a [FetchResult] for any non-5xx HTTP response,
     * or `null` on a server error (5xx) so the caller can fail over.
     */
    private fun fetchOnce(
        serverAddress: String,
        query: SponsorBlockQuery,
        ignoreCache: Boolean,
    ): FetchResult? {
        // A bad address throws MalformedURLException here, which retryRequest treats as final
        // rather than retrying.
        val url = URL(endpointFor(serverAddress, query.bvid))
        val connection = url.openConnection() as HttpURLConnection
        connection.requestMethod = "GET"
        connection.connectTimeout = CONNECT_TIMEOUT_MS
        connection.readTimeout = READ_TIMEOUT_MS
        // Redirects are not followed, so a 3xx comes back as its own status and the caller returns
        // it as a non-success result without trying the backup.
        connection.instanceFollowRedirects = false
        connection.setRequestProperty("Origin", ORIGIN_HEADER)
        connection.setRequestProperty("X-EXT-VERSION", EXT_VERSION_HEADER)
        // Both cache-bypass headers are sent only when the caller asks to ignore caches.
        if (ignoreCache) {
            connection.setRequestProperty("cache-control", "no-cache")
            connection.setRequestProperty("X-SKIP-CACHE", "1")
        }

        try {
            // Reading responseCode performs the request, so connection failures and timeouts throw
            // here; the finally block still disconnects.
            val status = connection.responseCode
            // Any status of 500 or more returns null, which the caller treats as a failed address.
            if (status >= 500) {
                log("fetch GET $url -> status=$status (server error, trying next address)")
                return null
            }
            val body = readBody(connection, status, label = "fetch")
            log("fetch GET $url -> status=$status body=${body?.take(LOG_BODY_PREVIEW_CHARS)}")
            // Parse errors, such as a body that is not a JSON array or was cut mid-array at the
            // size cap, are captured. The result then keeps its status and body, with parseFailed
            // set and no segments.
            val parsed = runCatching { parseSegmentsForVideo(query.bvid, body) }
            parsed.exceptionOrNull()?.let { log("parse segments failed status=$status: ${it.message}") }
            return FetchResult(
                statusCode = status,
                body = body,
                segments = parsed.getOrDefault(emptyList()),
                parseFailed = parsed.isFailure,
            )
        } finally {
            connection.disconnect()
        }
    }

    private fun readBody(
        conn: HttpURLConnection,
        status: Int,
        label: String,
    ): String? {
        // Success bodies come from inputStream and others from errorStream; a non-2xx response
        // with no error stream yields a null body, which parses as an empty list.
        val stream = if (status in 200..299) conn.inputStream else (conn.errorStream ?: return null)
        return stream.use { input ->
            val buffer = ByteArray(READ_BUFFER_BYTES)
            val out = ByteArrayOutputStream()
            var read: Int
            while (input.read(buffer).also { read = it } >= 0) {
                // Worked case: with 4,190,000 bytes stored and an 8,192-byte read, remaining is
                // 4,304, so those bytes are written and reading stops at exactly 4,194,304 bytes.
                val remaining = MAX_RESPONSE_BYTES - out.size()
                if (read > remaining) {
                    out.write(buffer, 0, remaining.coerceAtLeast(0))
                    log("$label response body exceeded 4MB, truncated")
                    break
                }
                out.write(buffer, 0, read)
            }
            // Decoded as UTF-8 regardless of any charset the response declares.
            String(out.toByteArray(), Charsets.UTF_8)
        }
    }

    // Runs block up to maxRetries times (at least once) and passes the final exception to
    // onFailure. Only IOExceptions other than MalformedURLException are retried; any other
    // exception ends the loop at once.
    fun <T> retryRequest(
        maxRetries: Int,
        onFailure: (Exception) -> T,
        block: () -> T,
    ): T {
        var lastException: Exception? = null
        val attempts = maxRetries.coerceAtLeast(1)
        for (attempt in 0 until attempts) {
            try {
                return block()
            } catch (e: InterruptedException) {
                // Restores the interrupt flag so code further up the worker's stack still sees the
                // interrupt.
                Thread.currentThread().interrupt()
                log("request interrupted: ${e.message}")
                return onFailure(e)
            } catch (e: MalformedURLException) {
                log("request aborted (malformed url): ${e.message}")
                return onFailure(e)
            } catch (e: IOException) {
                lastException = e
                log("request attempt ${attempt + 1}/$attempts failed: ${e.message}")
                if (attempt < attempts - 1) {
                    try {
                        // Linear backoff: 500 ms after the first failure and 1,000 ms after the
                        // second; no wait follows the last attempt.
                        Thread.sleep((attempt + 1) * RETRY_BASE_DELAY_MS)
                    } catch (ie: InterruptedException) {
                        Thread.currentThread().interrupt()
                        log("retry delay interrupted: ${ie.message}")
                        return onFailure(ie)
                    }
                }
            } catch (e: Exception) {
                log("request failed without retry (${e.javaClass.simpleName}): ${e.message}")
                return onFailure(e)
            }
        }
        log("request failed after $attempts attempts: ${lastException?.message}")
        return onFailure(lastException ?: IOException("request failed"))
    }

    private fun <T> runOn(
        executor: ExecutorService,
        label: String,
        fallback: T,
        block: () -> T,
    ): T {
        // Submission throws RejectedExecutionException once the executor is shut down, for example
        // when shutdown runs between fetchSkipSegments' closed check and this call.
        val future: Future<T> = try {
            executor.submit(Callable { block() })
        } catch (e: RejectedExecutionException) {
            log("$label executor rejected task, running inline: ${e.message}")
            // Runs on the caller's thread instead; any exception from block yields fallback.
            return runCatching { block() }.getOrElse { fallback }
        }
        return try {
            // Waits with no timeout of its own; the 5-second connect and read timeouts bound each
            // single attempt.
            future.get()
        } catch (e: InterruptedException) {
            Thread.currentThread().interrupt()
            log("$label interrupted while waiting: ${e.message}")
            fallback
        } catch (e: ExecutionException) {
            // ExecutionException wraps whatever block threw, so only the cause's message is
            // logged.
            log("$label failed: ${e.cause?.message}")
            fallback
        }
    }

    /**
     * Parses the prefix-hash response and flattens segments for the requested [bvid]
     * (for all videos when [bvid] is null).
     *
     * Returned segments are limited to enabled categories and action types in [config].
     *
     * Unknown fields are ignored; malformed segment
     * entries are dropped individually. Returns an empty list for null or
     * blank input.
     */
    fun parseSegmentsForVideo(
        bvid: String?,
        raw: String?,
    ): List<SponsorSegment> {
        // Null, empty or whitespace-only input gives no segments; other text that is not a JSON
        // array throws JSONException to the caller.
        if (raw.isNullOrBlank()) return emptyList()
        val array = JSONArray(raw)
        val out = mutableListOf<SponsorSegment>()
        for (i in 0 until array.length()) {
            val item = array.optJSONObject(i) ?: continue
            val videoId = item.optString("videoID", "")
            // Entries whose videoID is not exactly bvid are skipped, so other videos in the same
            // response are ignored.
            if (bvid != null && videoId != bvid) continue
            val segArray = item.optJSONArray("segments") ?: continue
            for (j in 0 until segArray.length()) {
                val seg = segArray.optJSONObject(j) ?: continue
                // Segments that parse but have a category or action type not enabled in config are
                // dropped here, not in parseSegment.
                parseSegment(seg)?.let { segment ->
                    if (segment.category in config.enabledCategories &&
                        segment.actionType in config.enabledActionTypes
                    ) {
                        out.add(segment)
                    }
                }
            }
            // Stops after the first matching entry that has a segments array; a later entry with
            // the same videoID is ignored.
            if (bvid != null) break
        }
        // Sorted ascending by startMs, so callers get ranges in playback order whatever the
        // response order.
        return out.sortedBy { it.startMs }
    }

    /** Parses a single segment entry; returns null if the entry is invalid. */
    private fun parseSegment(json: JSONObject): SponsorSegment? {
        val segmentArray = json.optJSONArray("segment") ?: return null
        // A missing, null or blank category becomes "sponsor"; a missing, null or blank action
        // type likewise becomes "skip".
        val category = json.optStringOrNull("category")?.takeIf { it.isNotBlank() }
            ?: DEFAULT_CATEGORY
        val actionType = json.optStringOrNull("actionType")?.takeIf { it.isNotBlank() }
            ?: DEFAULT_ACTION_TYPE
        // A "full" marker needs at least one value and any other action type at least two; shorter
        // arrays reject the entry.
        val isFullVideoMarker = actionType == "full"
        val expectedSegmentSize = if (isFullVideoMarker) 1 else 2
        if (segmentArray.length() < expectedSegmentSize) return null
        // The UUID is read from "UUID" first, then "uuid"; an entry with neither is dropped.
        val uuid = json.optStringOrNull("UUID")?.takeIf { it.isNotBlank() }
            ?: json.optStringOrNull("uuid")?.takeIf { it.isNotBlank() }
            ?: return null
        val videoDurationRaw = json.optDouble("videoDuration", 0.0)
        // videoDuration turns non-finite values into 0.0. videoDurationMs is also 0 for zero or
        // negative durations, which turns off the end-time check.
        val videoDuration = if (videoDurationRaw.isFinite()) videoDurationRaw else 0.0
        val videoDurationMs = if (videoDurationRaw.isFinite() && videoDurationRaw > 0.0) {
            (videoDurationRaw * 1000.0).toLong()
        } else {
            0L
        }
        val sanitizedSegmentArray = if (isFullVideoMarker) {
            sanitizeFullVideoMarker(segmentArray) ?: return null
        } else {
            sanitizeSegmentRange(segmentArray, videoDurationMs) ?: return null
        }
        return SponsorSegment(
            category = category,
            actionType = actionType,
            segmentArray = sanitizedSegmentArray,
            uuid = uuid,
            videoDuration = videoDuration,
            locked = json.optBoolean("locked", false),
            votes = json.optLong("votes", 0L),
            description = json.optStringOrNull("description") ?: "",
        )
    }

    private fun sanitizeFullVideoMarker(segmentArray: JSONArray): LongArray? {
        // Accepts only [0] or [0, 0] as numeric zeros; any nonzero, non-numeric or third value
        // rejects the marker. A valid marker becomes two zeros.
        if (segmentArray.length() !in 1..2) return null
        for (i in 0 until segmentArray.length()) {
            val value = segmentArray.optDouble(i, Double.NaN)
            if (!value.isFinite() || value != 0.0) return null
        }
        return longArrayOf(0L, 0L)
    }

    private fun sanitizeSegmentRange(segmentArray: JSONArray, videoDurationMs: Long): LongArray? {
        val startSeconds = segmentArray.optDouble(0, Double.NaN)
        val endSeconds = segmentArray.optDouble(1, Double.NaN)
        if (!startSeconds.isFinite() || !endSeconds.isFinite()) return null
        // Values over 86,400 seconds (24 hours) are rejected before conversion to milliseconds.
        if (startSeconds > MAX_SEGMENT_SECONDS || endSeconds > MAX_SEGMENT_SECONDS) return null

        // Conversion truncates toward zero: [12.5, 30.2509] becomes [12500, 30250].
        val startMs = (startSeconds * 1000.0).toLong()
        val endMs = (endSeconds * 1000.0).toLong()
        if (startMs < 0L) return null
        if (endMs <= startMs) return null
        // For example, [10.0, 10.2] spans 200 ms, under the 250 ms minimum, and is dropped.
        if (endMs - startMs < MIN_SEGMENT_DURATION_MS) return null
        // With a 30.0 s videoDuration the limit is 30,000 + 5,000 = 35,000 ms, so an end at 34.9 s
        // passes and one at 35.1 s is dropped.
        if (videoDurationMs > 0L && endMs > videoDurationMs + VIDEO_DURATION_TOLERANCE_MS) {
            return null
        }

        return longArrayOf(startMs, endMs)
    }

    private fun JSONObject.optStringOrNull(key: String): String? {
        // isNull is true for both a missing key and JSON null, so neither reaches optString; other
        // non-string values come back as their string form.
        if (isNull(key)) return null
        return optString(key)
    }

    /**
     * Fetch result.
     * Includes the HTTP [statusCode], raw [body], the parsed [segments] list and whether parsing failed.
     */
    data class FetchResult(
        val statusCode: Int,
        val body: String?,
        val segments: List<SponsorSegment>,
        val parseFailed: Boolean = false,
    ) {
        /**
         * FETCH_FAILURE's -1 status counts as a failure here.
         */
        val isSuccess: Boolean get() = statusCode in 200..299
    }

    private fun log(message: String) = logger(message)

    fun close() {
        shutdown()
    }

    fun shutdown() {
        // Only the first call proceeds; later calls to close or shutdown return without logging.
        if (!closed.compareAndSet(false, true)) return
        // shutdownNow interrupts the worker if a fetch is running.
        fetchExecutor.shutdownNow()
        log("client closed")
    }

    // Daemon threads, so the worker never keeps the process alive on its own.
    private fun newSingleThreadExecutor(name: String): ExecutorService =
        Executors.newSingleThreadExecutor(
            ThreadFactory { runnable -> Thread(runnable, name).apply { isDaemon = true } },
        )

    companion object {
        private const val TAG = "SponsorBlockClient"
        private const val CONNECT_TIMEOUT_MS = 5_000
        private const val READ_TIMEOUT_MS = 5_000

        private const val FETCH_MAX_ATTEMPTS = 3
        private const val RETRY_BASE_DELAY_MS = 500L
        private const val MAX_RESPONSE_BYTES = 4 * 1024 * 1024
        private const val READ_BUFFER_BYTES = 8 * 1024
        private const val LOG_BODY_PREVIEW_CHARS = 200
        private const val DEFAULT_CATEGORY = "sponsor"
        private const val DEFAULT_ACTION_TYPE = "skip"
        private const val MIN_SEGMENT_DURATION_MS = 250L
        private const val MAX_SEGMENT_SECONDS = 86_400.0
        private const val VIDEO_DURATION_TOLERANCE_MS = 5_000L

        // Request headers identifying the client.
        private const val ORIGIN_HEADER = "BiliRoamingX"
        private const val EXT_VERSION_HEADER = "1.27.3"

        // Shared failure value: status -1, null body, no segments and parseFailed false.
        private val FETCH_FAILURE = FetchResult(statusCode = -1, body = null, segments = emptyList())
    }
}
