/*
 * Keeps the YouTube hub's per-device state in one private SharedPreferences file. Region and
 * category are plain strings, and history, likes and channel follows are JSON arrays, each stored
 * under a single key. Every list change reads the whole array, edits it in memory, puts the newest
 * entry at index 0, trims it to a cap and writes it back with apply(). readClips and writeClips
 * handle the JSON for both history and likes, while follows build their own JSON inline. Playback
 * progress is kept per video under separate "prog_" keys, outside the history array.
 */
package com.wellalix.app.entertainment

import android.content.Context
import android.content.SharedPreferences
import com.wellalix.app.data.model.ClipItemDto
import org.json.JSONArray
import org.json.JSONObject

/**
 * Локальное состояние YouTube-хаба на устройстве:
 * — история просмотров и прогресс;
 * — лайки;
 * — подписки на каналы;
 * — регион и категория ленты.
 */
object YoutubeLocalStore {
    private const val PREFS = "qchat_yt_hub_v1"
    private const val HIST = "history"
    private const val LIKES = "likes"
    private const val FOLLOWS = "follows"
    private const val REGION = "region"
    private const val CATEGORY = "category"

    /**
     * Each cap is applied with take() after the new entry goes in at index 0, so the 81st distinct
     * history entry drops the oldest one at the end.
     */
    private const val HIST_MAX = 80
    private const val LIKES_MAX = 200
    private const val FOLLOWS_MAX = 40

    /**
     * Every member reaches storage through here, and using applicationContext means the
     * preferences are not tied to whichever Activity was passed in.
     */
    private fun prefs(ctx: Context): SharedPreferences =
        ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun getRegion(ctx: Context): String {
        // A missing key or any value outside these four codes, after uppercasing, falls back to
        // "RU".
        val raw = prefs(ctx).getString(REGION, "RU")?.uppercase().orEmpty()
        return if (raw in setOf("RU", "NL", "US", "KZ")) raw else "RU"
    }

    /**
     * Any non-blank input is stored uppercased, but the return value comes from getRegion, so "de"
     * is stored as "DE" while the caller gets back "RU".
     */
    fun setRegion(ctx: Context, id: String): String {
        val next = id.uppercase().ifBlank { "RU" }
        prefs(ctx).edit().putString(REGION, next).apply()
        return getRegion(ctx)
    }

    /**
     * An empty string means no category has been stored.
     */
    fun getCategoryId(ctx: Context): String =
        prefs(ctx).getString(CATEGORY, "").orEmpty()

    fun setCategoryId(ctx: Context, id: String): String {
        prefs(ctx).edit().putString(CATEGORY, id).apply()
        return getCategoryId(ctx)
    }

    fun listHistory(ctx: Context): List<ClipItemDto> = readClips(ctx, HIST)

    fun listLikes(ctx: Context): List<ClipItemDto> = readClips(ctx, LIKES)

    fun isLiked(ctx: Context, videoId: String): Boolean =
        listLikes(ctx).any { it.videoId == videoId }

    /**
     * Returns the resulting state: true when the clip was added, false when it was removed or its
     * videoId is blank.
     */
    fun toggleLike(ctx: Context, clip: ClipItemDto): Boolean {
        val vid = clip.videoId
        if (vid.isBlank()) return false
        val items = listLikes(ctx).toMutableList()
        val idx = items.indexOfFirst { it.videoId == vid }
        val on = if (idx >= 0) {
            items.removeAt(idx)
            false
        } else {
            items.add(0, clip.copy(service = "youtube"))
            true
        }
        writeClips(ctx, LIKES, items.take(LIKES_MAX))
        return on
    }

    /** Запись просмотра в историю; прогресс (в секундах) хранится отдельно по videoId */
    fun recordHistory(ctx: Context, clip: ClipItemDto, progressSec: Int = 0) {
        val vid = clip.videoId
        if (vid.isBlank()) return
        val items = listHistory(ctx).toMutableList()
        // Removing any earlier entry before inserting at index 0 keeps each videoId at most once
        // and moves a rewatched video to the top.
        items.removeAll { it.videoId == vid }
        items.add(0, clip.copy(service = "youtube"))
        writeClips(ctx, HIST, items.take(HIST_MAX))
        // A progress of 0 or less leaves any earlier saved position in place. clearHistory removes
        // only the list key, so historyProgress still returns positions saved earlier.
        if (progressSec > 0) {
            prefs(ctx).edit().putInt("prog_$vid", progressSec).apply()
        }
    }

    /**
     * Returns 0 when no position was saved for this id.
     */
    fun historyProgress(ctx: Context, videoId: String): Int =
        prefs(ctx).getInt("prog_$videoId", 0)

    fun clearHistory(ctx: Context) {
        prefs(ctx).edit().remove(HIST).apply()
    }

    data class Follow(val channelId: String, val title: String)

    /**
     * Malformed JSON gives an empty list, entries without a channelId are skipped, and a blank
     * title reads back as "Канал".
     */
    fun listFollows(ctx: Context): List<Follow> {
        val raw = prefs(ctx).getString(FOLLOWS, "[]").orEmpty()
        return runCatching {
            val arr = JSONArray(raw)
            buildList {
                for (i in 0 until arr.length()) {
                    val o = arr.optJSONObject(i) ?: continue
                    val cid = o.optString("channelId").trim()
                    if (cid.isBlank()) continue
                    add(
                        Follow(
                            channelId = cid,
                            title = o.optString("title").ifBlank { "Канал" },
                        )
                    )
                }
            }
        }.getOrElse { emptyList() }
    }

    fun isFollowing(ctx: Context, channelId: String): Boolean =
        listFollows(ctx).any { it.channelId == channelId }

    /**
     * Works like toggleLike, but on the trimmed channel id, and serializes the follows inline
     * instead of through writeClips.
     */
    fun toggleFollow(ctx: Context, channelId: String, title: String): Boolean {
        val cid = channelId.trim()
        if (cid.isBlank()) return false
        val items = listFollows(ctx).toMutableList()
        val idx = items.indexOfFirst { it.channelId == cid }
        val on = if (idx >= 0) {
            items.removeAt(idx)
            false
        } else {
            items.add(0, Follow(channelId = cid, title = title.ifBlank { "Канал" }))
            true
        }
        val arr = JSONArray()
        for (f in items.take(FOLLOWS_MAX)) {
            arr.put(
                JSONObject()
                    .put("channelId", f.channelId)
                    .put("title", f.title),
            )
        }
        prefs(ctx).edit().putString(FOLLOWS, arr.toString()).apply()
        return on
    }

    /**
     * Плейлист YouTube → id (PL…/UU…/LL…/FL…/OL…). Берёт из полной ссылки или вставки id.
     */
    fun parsePlaylistId(raw: String): String {
        val s = raw.trim()
        if (s.isBlank()) return ""
        // The query-parameter form is tried first, case-insensitively:
        // "...watch?v=x&list=PLabcdefghij" yields "PLabcdefghij".
        Regex("""[?&]list=([A-Za-z0-9_-]{10,80})""", RegexOption.IGNORE_CASE)
            .find(s)?.groupValues?.getOrNull(1)?.let { return it }
        // Otherwise a bare token is accepted if it starts with one of these prefixes and is
        // followed by 10 to 80 id characters. The match is case-sensitive, and "" is returned when
        // neither pattern matches.
        Regex("""\b((?:PL|UU|LL|FL|OL)[A-Za-z0-9_-]{10,80})\b""")
            .find(s)?.groupValues?.getOrNull(1)?.let { return it }
        return ""
    }

    /**
     * null gives "". For example, 2_000_000 gives "2M", 1_500_000 gives "1.5M", 1_234 gives "1.2K"
     * and 999 gives "999". The "%.1f" format uses the default locale, so the decimal separator can
     * differ by device.
     */
    fun formatCount(n: Long?): String {
        if (n == null) return ""
        return when {
            n >= 1_000_000L -> {
                val d = n / 1_000_000.0
                (if (d % 1.0 == 0.0) d.toInt().toString() else "%.1f".format(d)) + "M"
            }
            n >= 1_000L -> {
                val d = n / 1_000.0
                (if (d % 1.0 == 0.0) d.toInt().toString() else "%.1f".format(d)) + "K"
            }
            else -> "$n"
        }
    }

    /**
     * Any parse error gives an empty list, and entries without a videoId are dropped. Missing
     * fields are filled from the videoId, so "abc" gets id "yt_abc" and thumbUrl
     * "/api/clips/yt/thumb/abc". Numeric fields of 0 or less become null, which reverses how
     * writeClips stores null.
     */
    private fun readClips(ctx: Context, key: String): List<ClipItemDto> {
        val raw = prefs(ctx).getString(key, "[]").orEmpty()
        return runCatching {
            val arr = JSONArray(raw)
            buildList {
                for (i in 0 until arr.length()) {
                    val o = arr.optJSONObject(i) ?: continue
                    val vid = o.optString("videoId").trim()
                    if (vid.isBlank()) continue
                    add(
                        ClipItemDto(
                            id = o.optString("id").ifBlank { "yt_$vid" },
                            service = "youtube",
                            videoId = vid,
                            title = o.optString("title").ifBlank { "Видео" },
                            thumbUrl = o.optString("thumbUrl").ifBlank { "/api/clips/yt/thumb/$vid" },
                            embedUrl = o.optString("embedUrl").ifBlank { "/api/clips/yt/player/$vid" },
                            watchUrl = o.optString("watchUrl"),
                            channelTitle = o.optString("channelTitle"),
                            channelId = o.optString("channelId").takeIf { it.isNotBlank() },
                            durationSec = o.optInt("durationSec").takeIf { it > 0 },
                            viewCount = o.optLong("viewCount").takeIf { it > 0 },
                            likeCount = o.optLong("likeCount").takeIf { it > 0 },
                            commentCount = o.optLong("commentCount").takeIf { it > 0 },
                        ),
                    )
                }
            }
        }.getOrElse { emptyList() }
    }

    /**
     * Replaces the whole array under the key. service is not written because readClips always sets
     * "youtube". Null channelId and null counts are written as "" and 0 so that readClips turns
     * them back into null.
     */
    private fun writeClips(ctx: Context, key: String, items: List<ClipItemDto>) {
        val arr = JSONArray()
        for (c in items) {
            arr.put(
                JSONObject()
                    .put("id", c.id)
                    .put("videoId", c.videoId)
                    .put("title", c.title)
                    .put("thumbUrl", c.thumbUrl)
                    .put("embedUrl", c.embedUrl)
                    .put("watchUrl", c.watchUrl)
                    .put("channelTitle", c.channelTitle)
                    .put("channelId", c.channelId.orEmpty())
                    .put("durationSec", c.durationSec ?: 0)
                    .put("viewCount", c.viewCount ?: 0L)
                    .put("likeCount", c.likeCount ?: 0L)
                    .put("commentCount", c.commentCount ?: 0L),
            )
        }
        prefs(ctx).edit().putString(key, arr.toString()).apply()
    }
}
