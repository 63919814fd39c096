/*
 * Stands for: the music service behind /api/ym and the part of its own API the app calls with the
 * access token (a track's download info, at the apiBase the token comes with). The link is kept per
 * user; its device login happens on the service's site, out of reach here, so the stand-in confirms a
 * device code at its first poll. The service's library can't be reached either: the store holds
 * each linked user's tracks ([MusicData], empty at start, filled by a test), and the chart, likes,
 * home, search and playlists answer from them; the stream addresses serve the track's file.
 */
package com.wellalix.stubserver

import com.wellalix.app.data.model.YmAccessTokenDto
import com.wellalix.app.data.model.YmAuthStatusDto
import com.wellalix.app.data.model.YmDeviceAuthDto
import com.wellalix.app.data.model.YmHomeDto
import com.wellalix.app.data.model.YmPollRequest
import com.wellalix.app.data.model.YmShelfDto
import com.wellalix.app.data.model.YmShelfItemDto
import com.wellalix.app.data.model.YmSignStreamRequest
import com.wellalix.app.data.model.YmStreamDto
import com.wellalix.app.data.model.YmTrackDto
import com.wellalix.app.data.model.YmTrackListDto
import io.ktor.http.HttpStatusCode
import io.ktor.server.request.header
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import java.io.File

/** A track of a user's library on the music service, with its audio file (and cover image). */
class YmTrack(val id: String, val title: String, val artists: List<String>, val durationMs: Long = 0,
              val liked: Boolean = false, val file: File? = null, val cover: File? = null)

/** A playlist of a user's library: its [kind] number and the ids of its tracks. */
class YmPlaylist(val kind: Long, val title: String, val trackIds: List<String>)

/** The music service's data this server holds, per app user; the access tokens of the links. */
class MusicData {
    /** Each user's tracks, in chart order. */
    val tracks = hashMapOf<Long, MutableList<YmTrack>>()
    val playlists = hashMapOf<Long, MutableList<YmPlaylist>>()
    /** Access token -> user id, made when a link is confirmed. */
    val tokens = hashMapOf<String, Long>()
}

private const val YM_PAGE = 20

private fun YmTrack.dto() = YmTrackDto(id, title, artists.joinToString(", "), cover?.let { "/api/ym/cover/$id" }, durationMs)

/** The linked user's library, or a hint when the service is not linked. */
private fun Store.library(u: User, tracks: (List<YmTrack>) -> List<YmTrack>): YmTrackListDto =
    if (!ymLinks.containsKey(u.id)) YmTrackListDto(hint = "Yandex Music is not linked")
    else tracks(music.tracks[u.id].orEmpty()).let { YmTrackListDto(it.map { t -> t.dto() }, trackCount = it.size) }

/** [u]'s track [id], which the stream addresses serve. */
private fun Store.linkedTrack(u: User, id: String): YmTrack {
    if (!ymLinks.containsKey(u.id)) forbidden("Yandex Music is not linked")
    return music.tracks[u.id].orEmpty().firstOrNull { it.id == id && it.file != null } ?: notFound("Track not found")
}

private fun stream(t: YmTrack, codec: String = "mp3", kbps: Int = 192) = YmStreamDto("/api/ym/file/${t.id}", codec, kbps)

fun Route.musicRoutes(store: Store) {
    get("/api/ym/status") { call.respond(store.tx { val u = me(call); YmAuthStatusDto(ymLinks.containsKey(u.id), ymLinks[u.id]) }) }
    delete("/api/ym/auth") {
        store.tx { val u = me(call); ymLinks.remove(u.id); music.tokens.values.removeAll { it == u.id } }
        call.respond(YmAuthStatusDto(linked = false))
    }
    post("/api/ym/auth/device") {
        call.respond(store.tx {
            val u = me(call)
            val device = java.util.UUID.randomUUID().toString()
            ymDevices[device] = u.id
            YmDeviceAuthDto(device, device.take(8).uppercase(), "https://ya.ru/device", intervalSec = 3)
        })
    }
    post("/api/ym/auth/poll") {
        val req = call.receive<YmPollRequest>()
        call.respond(store.tx {
            val u = me(call)
            if (ymDevices.remove(req.deviceCode) != u.id) return@tx YmAuthStatusDto(error = "Unknown device code")
            ymLinks[u.id] = u.dto.displayName
            music.tokens[randomToken()] = u.id
            YmAuthStatusDto(linked = true, displayName = u.dto.displayName)
        })
    }
    get("/api/ym/chart") { call.respond(store.tx { library(me(call)) { it } }) }
    get("/api/ym/likes") { call.respond(store.tx { library(me(call)) { ts -> ts.filter { it.liked } } }) }
    get("/api/ym/search") {
        val q = call.request.queryParameters
        val page = q["page"]?.toIntOrNull()?.coerceAtLeast(0) ?: 0
        call.respond(store.tx {
            library(me(call)) { ts -> ts.filter { matchesWords("${it.title} ${it.artists.joinToString(" ")}", q["q"]) }.drop(page * YM_PAGE).take(YM_PAGE) }
        })
    }
    // A playlist by its kind (or an id "uid:kind"); the uid is the app user's id.
    get("/api/ym/playlist") {
        val q = call.request.queryParameters
        call.respond(store.tx {
            val u = me(call)
            val kind = q["kind"]?.toLongOrNull() ?: q["id"]?.substringAfter(':')?.toLongOrNull() ?: badRequest()
            if ((q["uid"] ?: q["id"]?.substringBefore(':'))?.let { it != "${u.id}" } == true) notFound("Playlist not found")
            val p = music.playlists[u.id]?.firstOrNull { it.kind == kind } ?: notFound("Playlist not found")
            library(u) { ts -> p.trackIds.mapNotNull { id -> ts.firstOrNull { it.id == id } } }.copy(uid = u.id, kind = kind)
        })
    }
    // Home: the chart and a shelf of the user's playlists.
    get("/api/ym/home") {
        call.respond(store.tx {
            val u = me(call)
            val lists = music.playlists[u.id].orEmpty().takeIf { ymLinks.containsKey(u.id) }.orEmpty()
            YmHomeDto(library(u) { it }, lists.takeIf { it.isNotEmpty() }?.let { ps ->
                listOf(YmShelfDto("Плейлисты", ps.map { YmShelfItemDto("${u.id}:${it.kind}", it.title, "${it.trackIds.size}") }))
            }.orEmpty())
        })
    }
    // The token opens the service's API, which this server stands in for under /api/ym/api.
    get("/api/ym/access-token") {
        call.respond(store.tx {
            val u = me(call)
            YmAccessTokenDto(music.tokens.entries.firstOrNull { it.value == u.id }?.key ?: forbidden("Yandex Music is not linked"), "$publicBase/api/ym/api")
        })
    }
    get("/api/ym/api/tracks/{id}/download-info") {
        val body = store.tx {
            val uid = music.tokens[call.request.header("Authorization")?.removePrefix("OAuth ")?.trim()] ?: fail(HttpStatusCode.Unauthorized, "Unauthorized")
            val t = linkedTrack(user(uid), call.parameters["id"]!!)
            buildJsonObject {
                putJsonArray("result") { addJsonObject { put("codec", "mp3"); put("bitrate_in_kbps", 192); put("preview", false); put("downloadInfoUrl", "$publicBase/api/ym/api/download/${t.id}") } }
            }
        }
        call.respond(body)
    }
    // Signing turns the download info's address into the track's stream address.
    post("/api/ym/sign-stream") {
        val r = call.receive<YmSignStreamRequest>()
        call.respond(store.tx {
            if (!r.downloadInfoUrl.startsWith("$publicBase/api/ym/api/download/")) badRequest("Unknown download info")
            stream(linkedTrack(me(call), r.downloadInfoUrl.substringAfterLast('/')), r.codec, r.bitrateKbps)
        })
    }
    get("/api/ym/stream") {
        call.respond(store.tx { stream(linkedTrack(me(call), call.request.queryParameters["trackId"] ?: badRequest())) })
    }
    // The track's audio and cover (no token: players fetch them as they fetch /uploads).
    get("/api/ym/{what}/{id}") {
        val cover = call.parameters["what"] == "cover"
        if (!cover && call.parameters["what"] != "file") notFound()
        val f = store.tx { music.tracks.values.flatten().firstOrNull { it.id == call.parameters["id"] }?.let { if (cover) it.cover else it.file } }
        call.respondRanged(f?.takeIf { it.isFile } ?: notFound())
    }
}
