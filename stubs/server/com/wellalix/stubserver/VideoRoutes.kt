/*
 * Stands for: the backend's video proxies, whose outside services (the video platform, the clip
 * services) this machine can't reach. The store holds their data instead ([YtData], [ClipsData]:
 * empty at start, filled by a test through the store) and each route computes its answer from it:
 * the video hub's lists (filter, search, order, page), a video's details and comments, the clips
 * catalog and feed, the media addresses the app builds (thumbnail, player page, stream, file, with
 * Range), and clip-to-status, which turns a held clip's file into a status of mine.
 */
package com.wellalix.stubserver

import com.wellalix.app.data.model.ClipItemDto
import com.wellalix.app.data.model.ClipToStatusRequest
import com.wellalix.app.data.model.ClipsCatalogResponse
import com.wellalix.app.data.model.ClipsFeedResponse
import com.wellalix.app.data.model.ClipsRubricInfo
import com.wellalix.app.data.model.ClipsServiceInfo
import com.wellalix.app.data.model.YtCommentDto
import com.wellalix.app.data.model.YtCommentsResponse
import com.wellalix.app.data.model.YtPageResponse
import com.wellalix.app.data.model.YtStatusResponse
import com.wellalix.app.data.model.YtVideoWrapResponse
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.Parameters
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.response.respondText
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import java.io.File
import java.time.Instant

/** A video of the video platform: its facts, the playlists it is in, and its thumbnail and video files. */
class YtVideo(
    val id: String, val title: String, val channelId: String, val channelTitle: String,
    val region: String = "RU", val categoryId: String = "", val live: Boolean = false,
    val durationSec: Int? = null, val viewCount: Long = 0, val likeCount: Long = 0,
    val publishedAt: Instant = now(), val description: String = "",
    val playlists: Set<String> = emptySet(), val thumb: File? = null, val file: File? = null,
)

/** A comment on a video; a reply names its [parentId]. */
class YtComment(val id: String, val videoId: String, val author: String, val text: String,
                val parentId: String? = null, val likeCount: Int = 0, val publishedAt: Instant = now())

/** The video platform's data this server holds. */
class YtData {
    val videos = linkedMapOf<String, YtVideo>()
    val comments = mutableListOf<YtComment>()
}

/** A clip of a clip service ([service], e.g. "rutube"), filed under a [rubric], with its files. */
class FeedClip(val service: String, val rubric: String, val videoId: String, val title: String,
               val channelId: String? = null, val channelTitle: String = "", val durationSec: Int? = null,
               val thumb: File? = null, val file: File? = null)

/** The clip services' catalog and clips this server holds. */
class ClipsData {
    val services = mutableListOf<ClipsServiceInfo>()
    val rubrics = mutableListOf<ClipsRubricInfo>()
    val clips = mutableListOf<FeedClip>()
}

/** The service's segment in the app's media addresses (ClipMediaUrls: "youtube" is "yt"). */
private fun proxySegment(service: String) = if (service == "youtube") "yt" else service

private fun media(service: String, id: String, what: String) = "/api/clips/${proxySegment(service)}/$what/$id"

fun Store.ytDto(v: YtVideo) = ClipItemDto(
    id = "yt_${v.id}", service = "youtube", videoId = v.id, title = v.title,
    thumbUrl = media("youtube", v.id, "thumb"), embedUrl = media("youtube", v.id, "player"),
    channelTitle = v.channelTitle, channelId = v.channelId, publishedAt = v.publishedAt.toString(),
    durationSec = v.durationSec, description = v.description, viewCount = v.viewCount, likeCount = v.likeCount,
    commentCount = yt.comments.count { it.videoId == v.id }.toLong(),
)

private fun FeedClip.dto() = ClipItemDto(
    id = "${service}_$videoId", service = service, videoId = videoId, title = title,
    thumbUrl = media(service, videoId, "thumb"), embedUrl = media(service, videoId, "player"),
    channelTitle = channelTitle, channelId = channelId, durationSec = durationSec,
)

/** One page of [all]: the page token is the offset of its first item. */
private fun <T> page(all: List<T>, q: Parameters, defaultLimit: Int): Pair<List<T>, String?> {
    val from = q["pageToken"]?.toIntOrNull()?.coerceAtLeast(0) ?: 0
    val limit = q["limit"]?.toIntOrNull()?.coerceIn(1, 100) ?: defaultLimit
    return all.drop(from).take(limit) to (from + limit).takeIf { it < all.size }?.toString()
}

/** True when every word of [query] stands in [text] (a blank query matches all). */
fun matchesWords(text: String, query: String?) =
    query.orEmpty().split(' ').filter { it.isNotBlank() }.all { text.contains(it, ignoreCase = true) }

private fun Store.ytPage(vs: List<YtVideo>, q: Parameters, channel: YtVideo? = null): YtPageResponse {
    val (items, next) = page(vs, q, 24)
    return YtPageResponse("youtube", nextPageToken = next, channelTitle = channel?.channelTitle, channelId = channel?.channelId, items = items.map { ytDto(it) })
}

/** Search's duration filter, in the platform's bands: short under 4 min, long over 20. */
private fun durationFits(sec: Int?, band: String?) = when (band) {
    "short" -> sec != null && sec < 240
    "medium" -> sec != null && sec in 240..1200
    "long" -> sec != null && sec > 1200
    else -> true
}

private fun Store.comments(videoId: String, parentId: String?): List<YtComment> {
    if (videoId !in yt.videos) notFound("Video not found")
    return yt.comments.filter { it.videoId == videoId && it.parentId == parentId }
}

private fun Store.commentDto(c: YtComment) = YtCommentDto(c.id, c.author, null, c.text, c.likeCount, c.publishedAt.toString(),
    replyCount = yt.comments.count { it.parentId == c.id })

/** The file (or thumbnail) of a held clip, by its address's service segment and id. */
private fun Store.clipFile(segment: String, id: String, thumb: Boolean): File? =
    if (segment == "yt") yt.videos[id]?.let { if (thumb) it.thumb else it.file }
    else clipFeed.clips.firstOrNull { proxySegment(it.service) == segment && it.videoId == id }?.let { if (thumb) it.thumb else it.file }

fun Route.videoRoutes(store: Store) {
    get("/api/yt/status") { store.tx { me(call) }; call.respond(YtStatusResponse(configured = true, playback = "stream")) }
    // Popular: the region's (and category's) videos, most viewed first; live ones are in "live".
    get("/api/yt/popular") {
        val q = call.request.queryParameters
        call.respond(store.tx {
            me(call)
            ytPage(yt.videos.values.filter { !it.live && it.region.equals(q["regionCode"] ?: "RU", true) && (q["categoryId"] == null || it.categoryId == q["categoryId"]) }
                .sortedByDescending { it.viewCount }, q)
        })
    }
    // Search: the query's words in the title; mode short (up to a minute) or live, duration, channel, order.
    get("/api/yt/search") {
        val q = call.request.queryParameters
        call.respond(store.tx {
            me(call)
            val found = yt.videos.values.filter {
                matchesWords(it.title, q["q"]) && durationFits(it.durationSec, q["duration"]) && (q["channelId"] == null || it.channelId == q["channelId"]) &&
                    when (q["mode"]) { "short" -> !it.live && (it.durationSec ?: 0) in 1..60; "live" -> it.live; else -> true }
            }
            ytPage(when (q["order"]) {
                "date" -> found.sortedByDescending { it.publishedAt }
                "viewCount" -> found.sortedByDescending { it.viewCount }
                else -> found
            }, q)
        })
    }
    get("/api/yt/live") {
        val q = call.request.queryParameters
        call.respond(store.tx { me(call); ytPage(yt.videos.values.filter { it.live && it.region.equals(q["regionCode"] ?: "RU", true) && matchesWords(it.title, q["q"]) }, q) })
    }
    get("/api/yt/channel/{id}") {
        call.respond(store.tx {
            me(call)
            val vs = yt.videos.values.filter { it.channelId == call.parameters["id"] }.sortedByDescending { it.publishedAt }
            ytPage(vs, call.request.queryParameters, vs.firstOrNull())
        })
    }
    get("/api/yt/playlist/{id}") {
        call.respond(store.tx { me(call); ytPage(yt.videos.values.filter { call.parameters["id"] in it.playlists }, call.request.queryParameters) })
    }
    // Related: other videos of the same channel, then of the same category.
    get("/api/yt/related/{id}") {
        call.respond(store.tx {
            me(call)
            val v = yt.videos[call.parameters["id"]] ?: notFound("Video not found")
            val others = yt.videos.values.filter { it.id != v.id }
            ytPage(others.filter { it.channelId == v.channelId } + others.filter { it.channelId != v.channelId && v.categoryId.isNotEmpty() && it.categoryId == v.categoryId },
                call.request.queryParameters, null)
        })
    }
    get("/api/yt/video/{id}") {
        call.respond(store.tx { me(call); YtVideoWrapResponse(item = ytDto(yt.videos[call.parameters["id"]] ?: notFound("Video not found"))) })
    }
    get("/api/yt/comments/{id}") {
        call.respond(store.tx {
            me(call)
            val (items, next) = page(comments(call.parameters["id"]!!, null).sortedByDescending { it.publishedAt }, call.request.queryParameters, 20)
            YtCommentsResponse(nextPageToken = next, items = items.map { commentDto(it) })
        })
    }
    get("/api/yt/comments/{id}/replies") {
        call.respond(store.tx {
            me(call)
            val (items, next) = page(comments(call.parameters["id"]!!, call.request.queryParameters["parentId"] ?: badRequest()), call.request.queryParameters, 20)
            YtCommentsResponse(nextPageToken = next, items = items.map { commentDto(it) })
        })
    }
    // The media addresses the app builds for a clip: thumb, stream and file serve the held files (Range);
    // the player is a page that plays the stream.
    get("/api/clips/{svc}/{what}/{id}") {
        val svc = call.parameters["svc"]!!; val id = call.parameters["id"]!!
        when (call.parameters["what"]) {
            "player" -> call.respondText("<!doctype html><html><body style=\"margin:0;background:#000\"><video src=\"/api/clips/$svc/stream/$id\" " +
                "controls autoplay playsinline style=\"width:100%;height:100vh\"></video></body></html>", ContentType.Text.Html)
            "thumb", "stream", "file" -> call.respondRanged(store.tx { clipFile(svc, id, call.parameters["what"] == "thumb") }?.takeIf { it.isFile } ?: notFound())
            else -> notFound()
        }
    }

    get("/api/clips/catalog") {
        call.respond(store.tx {
            me(call)
            ClipsCatalogResponse(clipFeed.services.toList(), clipFeed.rubrics.toList(),
                clipFeed.clips.groupBy { it.service }.mapValues { (_, cs) -> cs.mapNotNull { it.channelId }.distinct().size })
        })
    }
    get("/api/clips/feed") {
        val q = call.request.queryParameters
        val service = q["service"].orEmpty(); val rubric = q["rubric"].orEmpty()
        call.respond(store.tx {
            me(call)
            val limit = q["limit"]?.toIntOrNull()?.coerceIn(1, 200) ?: 40
            ClipsFeedResponse(service, rubric, clipFeed.clips.filter { it.service == service && it.rubric == rubric }.take(limit).map { it.dto() })
        })
    }
    // The download step: a held clip's file is copied into the uploads and posted as my video status.
    post("/api/clips/to-status") {
        val r = call.receive<ClipToStatusRequest>()
        val segment = proxySegment(r.service.ifBlank { "youtube" })
        val src = store.tx {
            me(call)
            if (segment == "yt" && yt.videos[r.videoId]?.live == true) fail(HttpStatusCode.UnprocessableEntity, "A live stream can't be saved")
            clipFile(segment, r.videoId, thumb = false)?.takeIf { it.isFile } ?: fail(HttpStatusCode.UnprocessableEntity, "Clip not found")
        }
        val name = "statuses/${randomToken(12)}.${src.extension.ifBlank { "mp4" }}"
        src.copyTo(File(store.dataDir, "uploads/$name"))
        call.respond(store.tx { newStatus(me(call), "video", r.caption, "/uploads/$name").also { statuses[it.id]!!.edit = r.edit } })
    }
}
