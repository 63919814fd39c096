/*
 * Fetches track lists, account data and download metadata from the music service's JSON API with
 * blocking OkHttp calls. Each public suspend function first moves to Dispatchers.IO and then calls
 * the shared GET or POST helper. Responses are parsed with org.json, and most readers accept an
 * optional "result" wrapper by falling back to the root object. Every track object goes through
 * parseTrackObj, which builds composite "trackId:albumRef" ids; fetchTracksByIds and
 * fetchDownloadInfo cut those ids back at the colon before querying. Several fetchers chain
 * fallbacks: liked tracks are resolved through fetchTracksByIds, the chart tries three sources in
 * turn, and the wave feed tries a session, then paged station calls, then one plain station call.
 */
package com.wellalix.app.data.ym

import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Direct Yandex Music JSON API client.
 */
object YmDirectClient {

    /**
     * Parsed track row. id is the composite form built by parseTrackObj, artist is a comma-joined
     * list of names, and durationMs stays 0 when the JSON lacks it.
     */
    data class Track(
        val id: String,
        val title: String,
        val artist: String,
        val coverUrl: String? = null,
        val durationMs: Long = 0L,
    )

    /**
     * Result of fetchDownloadInfo. When built there, downloadInfoUrl is never blank and
     * bitrateKbps is at least 64.
     */
    data class DownloadInfo(
        val downloadInfoUrl: String,
        val codec: String = "",
        val bitrateKbps: Int = 192,
        val preview: Boolean = false,
    )

    /**
     * One client is shared by every call. callTimeout limits the whole exchange to 12 seconds, so
     * a slow body read after a fast connect still fails.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .callTimeout(12, TimeUnit.SECONDS)
        .build()

    /**
     * Runs a blocking authorized GET and returns the body text. It must run off the main thread,
     * which each public caller ensures through withContext(Dispatchers.IO).
     */
    private fun request(accessToken: String, apiBase: String, pathAndQuery: String): String {
        val base = apiBase.trimEnd(*charArrayOf())
        val url = "$base$pathAndQuery"
        val req = Request.Builder()
            .url(url)
            .header("Authorization", "OAuth $accessToken")
            .header("User-Agent", "Yandex-Music-API")
            .header("X-Yandex-Music-Client", "YandexMusicAndroid/24023275")
            .header("Accept-Language", "")
            .header("Accept", "application/json")
            .get()
            .build()
        /**
         * The body is read before the status checks, and use{} closes the response on every path.
         * Any non-2xx status throws IllegalStateException, and 451 is checked separately before
         * the general check.
         */
        http.newCall(req).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            if (resp.code == 451) error("")
            if (!resp.isSuccessful) error("YM HTTP ${resp.code}")
            return text
        }
    }

    /**
     * Loads one playlist, addressed by owner uid and kind, and hands the raw body to
     * parseTrackRows.
     */
    suspend fun fetchPlaylistTracks(
        accessToken: String,
        uid: Long,
        kind: Long,
        apiBase: String = "https://api.music.yandex.net",
    ): List<Track> = withContext(Dispatchers.IO) {
        val raw = request(accessToken, apiBase, "/users/$uid/playlists/$kind")
        parseTrackRows(raw)
    }

    suspend fun fetchAlbumTracks(
        accessToken: String,
        albumId: Long,
        apiBase: String = "https://api.music.yandex.net",
    ): List<Track> = withContext(Dispatchers.IO) {
        val body = request(accessToken, apiBase, "/albums/$albumId/with-tracks")
        val root = JSONObject(body)
        val albumRoot = root.optJSONObject("result") ?: root
        val out = mutableListOf<Track>()
        // Tracks are read first from "volumes", an array of arrays. A volume that is missing or is
        // not an array is skipped.
        val volumes = albumRoot.optJSONArray("volumes")
        if (volumes != null) {
            for (v in 0 until volumes.length()) {
                val vol = volumes.optJSONArray(v) ?: continue
                for (i in 0 until vol.length()) {
                    parseTrackObj(vol.optJSONObject(i))?.let { out.add(it) }
                }
            }
        }
        // The flat "tracks" array is used only when volumes gave no tracks. Each of its rows may
        // wrap the track object under "track".
        if (out.isEmpty()) {
            val tracks = albumRoot.optJSONArray("tracks")
            if (tracks != null) {
                for (i in 0 until tracks.length()) {
                    val row = tracks.optJSONObject(i) ?: continue
                    val t = row.optJSONObject("track") ?: row
                    parseTrackObj(t)?.let { out.add(it) }
                }
            }
        }
        out
    }

    suspend fun searchTracks(
        accessToken: String,
        query: String,
        page: Int = 0,
        apiBase: String = "https://api.music.yandex.net",
    ): List<Track> = withContext(Dispatchers.IO) {
        val q = query.trim()
        // A blank or whitespace-only query returns an empty list without any network call.
        if (q.isEmpty()) return@withContext emptyList()
        // The trimmed query is form-encoded as UTF-8, so "a b" is sent as "a+b". page is passed
        // through unchanged.
        val encoded = java.net.URLEncoder.encode(q, java.nio.charset.StandardCharsets.UTF_8.name())
        val body = request(accessToken, apiBase, "/search?text=$encoded&type=track&page=$page&nocorrect=false")
        val root = JSONObject(body)
        val result = root.optJSONObject("result") ?: root
        // When the tracks section is missing, an empty array stands in, so a search with no track
        // hits returns an empty list instead of throwing.
        val tracks = result.optJSONObject("tracks")?.optJSONArray("results") ?: JSONArray()
        val out = ArrayList<Track>(tracks.length())
        for (i in 0 until tracks.length()) {
            parseTrackObj(tracks.optJSONObject(i))?.let { out.add(it) }
        }
        out
    }

    suspend fun fetchLikedTracks(
        accessToken: String,
        userUid: Long,
        apiBase: String = "https://api.music.yandex.net",
    ): List<Track> = withContext(Dispatchers.IO) {
        val body = request(accessToken, apiBase, "/users/$userUid/likes/tracks")
        val root = JSONObject(body)
        val result = root.optJSONObject("result") ?: root
        val library = result.optJSONObject("library") ?: result
        val tracks = library.optJSONArray("tracks") ?: JSONArray()
        // Collects one reference per liked row. Rows without a usable positive id are skipped, and
        // the album id comes from "albumId" or from a nested "album" object.
        val ids = ArrayList<String>()
        for (i in 0 until tracks.length()) {
            val row = tracks.optJSONObject(i) ?: continue
            val id = row.optLong("", -1L).takeIf { it > 0 }
                ?: row.optString("").toLongOrNull() ?: continue
            val albumId = row.optLong("albumId", -1L).takeIf { it > 0 }
                ?: row.optJSONObject("album")?.optLong("", -1L)?.takeIf { it > 0 }
            // For id 5 and album 7 the reference is "5:7"; with no positive album id it is just
            // "5".
            val ref = if (albumId != null) "$id:$albumId" else "$id"
            ids.add(ref)
        }
        if (ids.isEmpty()) return@withContext emptyList()
        // Only the first 300 references are resolved. At 40 per batch that is at most 8 requests.
        fetchTracksByIds(accessToken, ids.take(300), apiBase)
    }

    suspend fun fetchTracksByIds(
        accessToken: String,
        trackIds: List<String>,
        apiBase: String = "https://api.music.yandex.net",
    ): List<Track> = withContext(Dispatchers.IO) {
        if (trackIds.isEmpty()) return@withContext emptyList()
        val out = mutableListOf<Track>()
        val seen = mutableSetOf<String>()
        // Ids are sent in batches of 40 with the album part removed, so ["5:7","6"] becomes
        // trackIds=5,6.
        for (batch in trackIds.chunked(40)) {
            val idsParam = batch.joinToString(",") { it.substringBefore(':') }
            // A batch whose request fails is skipped instead of aborting, so the result can be
            // partial. A body that is not valid JSON still throws from JSONObject.
            val body = runCatching {
                request(accessToken, apiBase, "/tracks?trackIds=$idsParam")
            }.getOrNull() ?: continue
            val arr = JSONObject(body).optJSONArray("result") ?: JSONArray()
            for (i in 0 until arr.length()) {
                val t = parseTrackObj(arr.optJSONObject(i)) ?: continue
                // seen removes duplicates by the composite id from parseTrackObj, keeping the
                // first occurrence across all batches.
                if (seen.add(t.id)) out.add(t)
            }
        }
        out
    }

    suspend fun fetchDownloadInfo(
        accessToken: String,
        trackId: String,
        apiBase: String = "https://api.music.yandex.net",
    ): DownloadInfo = withContext(Dispatchers.IO) {
        // Accepts composite ids: " 12:34 " becomes "12". An id that ends up empty throws
        // IllegalArgumentException before any request.
        val id = trackId.trim().substringBefore(':').trim()
        require(id.isNotEmpty()) { "trackId required" }
        val body = request(accessToken, apiBase, "/tracks/$id/download-info")
        val infos = JSONObject(body).optJSONArray("result") ?: JSONArray()
        val rows = (0 until infos.length()).mapNotNull { infos.optJSONObject(it) }
        // Rows where preview is false sort first, because false orders before true; ties are
        // broken by bitrate, highest first. So a full row is chosen over a preview row, whatever
        // their bitrates. An empty result array throws.
        val chosen = rows
            .sortedWith(compareBy<JSONObject> { it.optBoolean("preview", false) }
                .thenByDescending { it.optInt("", it.optInt("bitrate_in_kbps", 0)) })
            .firstOrNull()
            ?: error("Нет вариантов загрузки трека")
        // The URL is read from the camelCase key, then from the snake_case key. If both are blank,
        // require throws IllegalArgumentException.
        val url = chosen.optString("downloadInfoUrl").ifBlank {
            chosen.optString("download_info_url")
        }
        require(url.isNotBlank()) { "downloadInfoUrl missing" }
        // Any bitrate below 64 is raised to 64, and preview records whether only a preview row was
        // available.
        DownloadInfo(
            downloadInfoUrl = url,
            codec = chosen.optString("codec").ifBlank { "" },
            bitrateKbps = chosen.optInt("", chosen.optInt("bitrate_in_kbps", 192)).coerceAtLeast(64),
            preview = chosen.optBoolean("preview", false),
        )
    }

    suspend fun fetchChartTracks(
        accessToken: String,
        apiBase: String = "https://api.music.yandex.net",
    ): List<Track> = withContext(Dispatchers.IO) {
        // A fixed playlist is tried first and kept only if it has at least 20 tracks. Any failure
        // in this attempt is swallowed.
        val fromPlaylist = runCatching { fetchPlaylistTracks(accessToken, CHART_OWNER_UID, CHART_KIND, apiBase) }.getOrNull()
        if (fromPlaylist != null && fromPlaylist.size >= 20) return@withContext fromPlaylist
        // Unlike the first attempt, this request is not wrapped, so its failure reaches the
        // caller.
        val body = request(accessToken, apiBase, "/landing/block/chart")
        val root = JSONObject(body)
        val result = root.optJSONObject("result") ?: root
        val chart = result.optJSONObject("chart") ?: result
        // The owner uid is read from the chart block or its "owner" object. Missing or
        // non-positive values fall back to the fixed constants, and kind follows the same rule.
        val uid = chart.optLong("uid", -1L).takeIf { it > 0 }
            ?: chart.optJSONObject("owner")?.optLong("uid", -1L)?.takeIf { it > 0 }
            ?: CHART_OWNER_UID
        val kind = chart.optLong("kind", -1L).takeIf { it > 0 } ?: CHART_KIND
        // A non-empty playlist at those coordinates is returned. Otherwise the chart block's own
        // "tracks" array is parsed, unwrapping "track" from each row.
        runCatching { fetchPlaylistTracks(accessToken, uid, kind, apiBase) }
            .getOrNull()
            ?.takeIf { it.isNotEmpty() }
            ?.let { return@withContext it }
        val tracksArr = chart.optJSONArray("tracks") ?: JSONArray()
        val out = ArrayList<Track>(tracksArr.length())
        for (i in 0 until tracksArr.length()) {
            parseTrackObj(tracksArr.optJSONObject(i)?.optJSONObject("track") ?: tracksArr.optJSONObject(i))?.let { out.add(it) }
        }
        out
    }

    suspend fun fetchAccountUid(
        accessToken: String,
        apiBase: String = "https://api.music.yandex.net",
    ): Long? = withContext(Dispatchers.IO) {
        val body = request(accessToken, apiBase, "/account/status")
        val root = JSONObject(body)
        val account = (root.optJSONObject("result") ?: root).optJSONObject("account")
        // Returns null when the account object or a positive uid is missing. HTTP errors still
        // throw from request.
        account?.optLong("uid", -1L)?.takeIf { it > 0 }
    }

    /**
     * Персональная рекомендательная лента «Моя волна».
     */
    suspend fun fetchOnYourWaveTracks(
        accessToken: String,
        apiBase: String = "https://api.music.yandex.net",
        count: Int = 50,
    ): List<Track> = withContext(Dispatchers.IO) {
        // count is clamped to the range 10..80, so 5 becomes 10 and 200 becomes 80.
        val lim = count.coerceIn(10, 80)
        // This insertion-ordered map, keyed by composite id, removes duplicates across all phases
        // and keeps tracks in the order first seen.
        val out = LinkedHashMap<String, Track>()

        fun appendSequence(raw: String) {
            parseRotorSequence(raw).forEach { out.putIfAbsent(it.id, it) }
        }

        // The first phase opens a rotor session. Any exception inside it is swallowed, so the
        // later phases still run.
        runCatching {
            val seedBody = JSONObject()
                .put("seeds", JSONArray().put("user:onyourwave"))
                .put("includeTracksInResponse", true)
                .put("includeWaveModel", true)
                .put("interactive", true)
            val sessionRaw = requestPost(accessToken, apiBase, "/rotor/session/new", seedBody.toString())
            appendSequence(sessionRaw)
            val sessionRoot = JSONObject(sessionRaw)
            val enriched = sessionRoot.optJSONObject("result") ?: sessionRoot
            val radioSessionId = enriched.optString("radioSessionId")
                .ifBlank { enriched.optString("") }
                .takeIf { it.isNotBlank() }
            // A follow-up request is made only when a session id came back and the limit is not
            // yet reached. Up to 40 already collected ids are sent as the queue.
            if (radioSessionId != null && out.size < lim) {
                val encodedSid = java.net.URLEncoder.encode(radioSessionId, java.nio.charset.StandardCharsets.UTF_8.name())
                val queue = JSONArray().apply {
                    out.keys.take(40).forEach { put(it) }
                }
                val tracksBody = JSONObject().put("queue", queue)
                runCatching {
                    val tracksRaw = requestPost(
                        accessToken,
                        apiBase,
                        "/rotor/session/$encodedSid/tracks",
                        tracksBody.toString(),
                    )
                    appendSequence(tracksRaw)
                }
            }
        }

        // The second phase pages the station feed at most 3 times, passing the previous batchId.
        // It stops on a failed request, on a page with neither tracks nor batchId, or on a missing
        // or repeated batchId.
        if (out.size < lim) {
            var batchId: String? = null
            for (extra in 0 until 3) {
                if (out.size >= lim) break
                val path = buildString {
                    append("/rotor/station/user:onyourwave/tracks?settings2=true")
                    if (!batchId.isNullOrBlank()) {
                        append("&batchId=")
                        append(java.net.URLEncoder.encode(batchId, java.nio.charset.StandardCharsets.UTF_8.name()))
                    }
                }
                val raw = runCatching { request(accessToken, apiBase, path) }.getOrNull() ?: break
                // Parsing here is outside runCatching, so a body that is not valid JSON throws out
                // of the function.
                val root = JSONObject(raw)
                val waveRoot = root.optJSONObject("result") ?: root
                val nextBatch = waveRoot.optString("batchId").takeIf { it.isNotBlank() }
                val pageTracks = parseRotorSequence(raw)
                if (pageTracks.isEmpty() && nextBatch.isNullOrBlank()) break
                pageTracks.forEach { out.putIfAbsent(it.id, it) }
                if (nextBatch.isNullOrBlank() || nextBatch == batchId) break
                batchId = nextBatch
            }
        }

        // This last step runs only when nothing was collected: one station request without paging
        // parameters, with errors ignored.
        if (out.isEmpty()) {
            runCatching { appendSequence(request(accessToken, apiBase, "/rotor/station/user:onyourwave/tracks")) }
        }

        // The result is cut to lim, so it holds at most 80 tracks and can be shorter than count.
        out.values.take(lim).toList()
    }

    /**
     * Sends jsonBody as a UTF-8 JSON POST, using the same headers and status handling as request.
     */
    private fun requestPost(accessToken: String, apiBase: String, pathAndQuery: String, jsonBody: String): String {
        val base = apiBase.trimEnd(*charArrayOf())
        val url = "$base$pathAndQuery"
        val mediaType = "application/json; charset=utf-8".toMediaType()
        val req = Request.Builder()
            .url(url)
            .header("Authorization", "OAuth $accessToken")
            .header("User-Agent", "Yandex-Music-API")
            .header("X-Yandex-Music-Client", "YandexMusicAndroid/24023275")
            .header("Accept-Language", "")
            .header("Accept", "application/json")
            .post(jsonBody.toRequestBody(mediaType))
            .build()
        http.newCall(req).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            if (resp.code == 451) error("")
            if (!resp.isSuccessful) error("YM HTTP ${resp.code}")
            return text
        }
    }

    /**
     * Reads "sequence" under an optional "result" wrapper, where each row may nest the track under
     * "track". A missing array gives an empty list, but invalid JSON throws.
     */
    private fun parseRotorSequence(raw: String): List<Track> {
        val root = JSONObject(raw)
        val waveResult = root.optJSONObject("result") ?: root
        val arr = waveResult.optJSONArray("sequence") ?: return emptyList()
        return buildList(arr.length()) {
            for (i in 0 until arr.length()) {
                val row = arr.optJSONObject(i) ?: continue
                val track = row.optJSONObject("track") ?: row
                parseTrackObj(track)?.let { add(it) }
            }
        }
    }

    /**
     * These fixed playlist coordinates are fetchChartTracks' first attempt and also the fallbacks
     * for the chart block's uid and kind.
     */
    private const val CHART_OWNER_UID = 414787002L
    private const val CHART_KIND = 1076L

    /**
     * Uses result.playlist, then result, then the root, taking the first that exists. If there is
     * no tracks array, the result is empty.
     */
    private fun parseTrackRows(raw: String): List<Track> {
        val root = JSONObject(raw)
        val result = root.optJSONObject("result") ?: root
        val playlist = result.optJSONObject("playlist") ?: result
        val tracks = playlist.optJSONArray("tracks") ?: return emptyList()
        val out = ArrayList<Track>(tracks.length())
        for (i in 0 until tracks.length()) {
            val t = tracks.optJSONObject(i) ?: continue
            val obj = t.optJSONObject("track") ?: t
            parseTrackObj(obj)?.let { out.add(it) }
        }
        return out
    }

    private fun parseTrackObj(t: JSONObject?): Track? {
        if (t == null) return null
        val id = t.optLong("", -1L).takeIf { it > 0 }
            ?: t.optString("").toLongOrNull() ?: return null
        // A row without a positive id or without a non-blank title is dropped, returning null.
        val title = t.optString("title").takeIf { it.isNotBlank() } ?: return null
        val artistsArr = t.optJSONArray("artists")
        // Artist names are joined with ", " and blank names are skipped; for example, names A,
        // blank, B give "A, B".
        val artist = buildString {
            if (artistsArr != null) for (j in 0 until artistsArr.length()) {
                val a = artistsArr.optJSONObject(j)?.optString("name").orEmpty()
                if (a.isNotBlank()) {
                    if (isNotEmpty()) append(", ")
                    append(a)
                }
            }
        }.ifBlank { "" }
        // Only the first album is used, both for the composite id and as the last cover source.
        val albumObj = t.optJSONArray("albums")?.optJSONObject(0)
        val albumId = albumObj?.optLong("", -1L)?.takeIf { it > 0 }
        val albumRef = when {
            albumId != null -> "$albumId"
            else -> albumObj?.optString("")?.takeIf { it.isNotBlank() }
        }
        val durationMs = t.optLong("durationMs", 0L)
        val coverUri = t.optString("coverUri")
        val coverFromAlbum = albumObj?.optString("coverUri") ?: ""
        val ogImage = t.optString("ogImage")
        // Cover candidates are tried in this order: track coverUri, ogImage, then album coverUri.
        // The first non-blank one wins, and coverUrl is null if all are blank.
        val coverUrl = listOf(coverUri, ogImage, coverFromAlbum)
            .firstNotNullOfOrNull { uri ->
                if (uri.isBlank()) null
                else {
                    val normalized = uri.replace("%%", "")
                    if (normalized.startsWith("http")) normalized
                    else if (normalized.startsWith("//")) "https:$normalized"
                    else "https://$normalized"
                }
            }
        // The composite "id:albumRef" form lets fetchTracksByIds and fetchDownloadInfo recover the
        // bare id with substringBefore(':').
        val compositeId = if (albumRef != null) "$id:$albumRef" else "$id"
        return Track(
            id = compositeId,
            title = title,
            artist = artist,
            coverUrl = coverUrl,
            durationMs = durationMs,
        )
    }
}
