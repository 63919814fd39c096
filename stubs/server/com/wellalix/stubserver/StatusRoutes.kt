/*
 * Stands for: the backend's stories service (24 h statuses with views, likes, comments, replies
 * into the private chat, the status-music shelf) and saved messages (favorites); clip-to-status is in VideoRoutes.
 */
package com.wellalix.stubserver

import com.wellalix.app.data.model.CreateFavoriteRequest
import com.wellalix.app.data.model.CreateStatusCommentRequest
import com.wellalix.app.data.model.CreateStatusRequest
import com.wellalix.app.data.model.FavoriteDto
import com.wellalix.app.data.model.FavoriteMediaUploadResponse
import com.wellalix.app.data.model.MediaUploadResponse
import com.wellalix.app.data.model.PinFavoriteRequest
import com.wellalix.app.data.model.SendMessageRequest
import com.wellalix.app.data.model.StatusCommentDto
import com.wellalix.app.data.model.StatusComposeRequest
import com.wellalix.app.data.model.StatusDto
import com.wellalix.app.data.model.StatusLikeResponse
import com.wellalix.app.data.model.StatusMusicPackDto
import com.wellalix.app.data.model.StatusMusicTrackDto
import com.wellalix.app.data.model.StatusReplyRequest
import com.wellalix.app.data.model.StatusReplyResponse
import com.wellalix.app.data.model.StatusViewOk
import com.wellalix.app.data.model.StatusViewerDto
import com.wellalix.app.data.model.StatusViewersResponse
import com.wellalix.app.data.model.UpdateFavoriteRequest
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.put
import java.io.File
import java.time.Instant

class Status(val id: Long, val userId: Long, val type: String, val content: String, val mediaUrl: String?) {
    val createdAt: Instant = now()
    val expiresAt: Instant = createdAt.plusSeconds(24 * 3600)
    val views = linkedMapOf<Long, Instant>()
    val likes = linkedSetOf<Long>()
    val comments = mutableListOf<StatusCommentDto>()
    /** A posted clip's edit recipe, kept as sent: no video editor runs here. */
    var edit: com.wellalix.app.data.model.VideoEditRecipeDto? = null
}

class Favorite(val id: Long, val userId: Long, var dto: FavoriteDto)

/** A live status of [id] that [viewerId] may see: the author's own, or a contact's. */
private fun Store.statusFor(id: Long, viewerId: Long): Status {
    val s = statuses[id]?.takeIf { it.expiresAt.isAfter(now()) } ?: notFound("Status not found")
    if (!seesStatusesOf(s.userId, viewerId)) notFound("Status not found")
    return s
}

private fun Store.seesStatusesOf(authorId: Long, viewerId: Long): Boolean {
    val author = users[authorId]?.takeIf { !it.deleted } ?: return false
    return authorId == viewerId || (viewerId !in author.blocked && isContact(author, viewerId))
}

fun Store.statusDto(s: Status, viewerId: Long) = StatusDto(
    id = s.id, userId = s.userId, type = s.type, content = s.content, mediaUrl = s.mediaUrl,
    expiresAt = s.expiresAt.toString(), createdAt = s.createdAt.toString(),
    user = users[s.userId]?.let { userDto(it, viewerId) }, viewed = viewerId in s.views,
    likeCount = s.likes.size, likedByMe = viewerId in s.likes, commentCount = s.comments.size, viewCount = s.views.size,
)

private fun Store.liveStatuses(viewerId: Long, filter: (Status) -> Boolean) = statuses.values
    .filter { it.expiresAt.isAfter(now()) && filter(it) && seesStatusesOf(it.userId, viewerId) }
    .map { statusDto(it, viewerId) }

/** Posts a status by [u] and tells the author's contacts. */
fun Store.newStatus(u: User, type: String, content: String, mediaUrl: String?): StatusDto {
    if (content.isBlank() && mediaUrl.isNullOrBlank()) badRequest("Status is empty")
    val s = Status(nextId(), u.id, type.ifBlank { if (mediaUrl == null) "text" else "image" }, content, mediaUrl)
    statuses[s.id] = s
    contactsOf(u).forEach { hub.send(it.id, "status_created", statusDto(s, it.id)) }
    return statusDto(s, u.id)
}

private fun Store.favorite(id: Long, u: User) = favorites[id]?.takeIf { it.userId == u.id } ?: notFound("Favorite not found")

private fun contentTypeOf(url: String?): String = when (url?.substringAfterLast('.')?.lowercase()) {
    null -> "text"
    "jpg", "jpeg", "png", "webp", "gif", "heic" -> "image"
    "mp4", "mov", "webm", "mkv" -> "video"
    "mp3", "m4a", "ogg", "opus", "wav", "aac" -> "audio"
    else -> "file"
}

fun Route.statusRoutes(store: Store) {
    get("/api/statuses") { call.respond(store.tx { val u = me(call); liveStatuses(u.id) { it.userId != u.id } }) }
    get("/api/statuses/me") { call.respond(store.tx { val u = me(call); liveStatuses(u.id) { it.userId == u.id } }) }
    get("/api/statuses/user/{userId}") {
        call.respond(store.tx { val u = me(call); val id = call.longParam("userId"); liveStatuses(u.id) { it.userId == id } })
    }
    post("/api/statuses") {
        val r = call.receive<CreateStatusRequest>()
        call.respond(store.tx { newStatus(me(call), r.type, r.content, r.mediaUrl) })
    }
    // No video editor here: the source video is posted as it is, with the caption.
    post("/api/statuses/compose") {
        val r = call.receive<StatusComposeRequest>()
        call.respond(store.tx { newStatus(me(call), "video", r.caption, r.mediaUrl) })
    }
    delete("/api/statuses/{id}") {
        call.respond(store.tx {
            val u = me(call); val s = statusFor(call.longParam("id"), u.id)
            if (s.userId != u.id) forbidden()
            statuses.remove(s.id); OK
        })
    }
    post("/api/statuses/{id}/view") {
        call.respond(store.tx {
            val u = me(call); val s = statusFor(call.longParam("id"), u.id)
            if (s.userId != u.id) s.views.putIfAbsent(u.id, now())
            StatusViewOk(true, s.views.size)
        })
    }
    get("/api/statuses/{id}/viewers") {
        call.respond(store.tx {
            val u = me(call); val s = statusFor(call.longParam("id"), u.id)
            if (s.userId != u.id) forbidden()
            StatusViewersResponse(s.views.size, s.views.mapNotNull { (id, at) -> users[id]?.let { StatusViewerDto(userDto(it, u.id), at.toString()) } })
        })
    }
    post("/api/statuses/{id}/like") {
        call.respond(store.tx {
            val u = me(call); val s = statusFor(call.longParam("id"), u.id)
            if (!s.likes.remove(u.id)) s.likes += u.id
            StatusLikeResponse(u.id in s.likes, s.likes.size)
        })
    }
    get("/api/statuses/{id}/comments") {
        call.respond(store.tx { val u = me(call); statusFor(call.longParam("id"), u.id).comments.toList() })
    }
    post("/api/statuses/{id}/comments") {
        val r = call.receive<CreateStatusCommentRequest>()
        call.respond(store.tx {
            val u = me(call); val s = statusFor(call.longParam("id"), u.id)
            if (r.body.isBlank()) badRequest("Comment is empty")
            StatusCommentDto(nextId(), s.id, u.id, r.body.trim(), now().toString(), userDto(u, u.id)).also { s.comments += it }
        })
    }
    // A reply is a message to the author in the private chat.
    post("/api/statuses/{id}/reply") {
        val r = call.receive<StatusReplyRequest>()
        call.respond(store.tx {
            val u = me(call); val s = statusFor(call.longParam("id"), u.id)
            if (s.userId == u.id) badRequest("Cannot chat with yourself")
            val c = privateChat(u, user(s.userId))
            val m = postMessage(c, u, SendMessageRequest(body = r.message, type = "text"))
            StatusReplyResponse(c.id, messageDto(m, u.id))
        })
    }
    post("/api/statuses/media") {
        store.tx { me(call) }
        call.respond(store.receiveUpload(call, "statuses").let { MediaUploadResponse(it.main, it.thumb) })
    }
    // The music shelf lists what was uploaded to the server's status-music folder.
    get("/api/status-music") {
        store.tx { me(call) }
        val files = File(store.dataDir, "uploads/status-music").listFiles().orEmpty().filter { it.isFile }.sortedBy { it.lastModified() }
        call.respond(StatusMusicPackDto(files.map { StatusMusicTrackDto(it.nameWithoutExtension, it.nameWithoutExtension, 0, "/uploads/status-music/${it.name}") }))
    }
    post("/api/status-music/upload") {
        store.tx { me(call) }
        val url = store.receiveUpload(call, "status-music").main
        val id = url.substringAfterLast('/').substringBeforeLast('.')
        call.respond(StatusMusicTrackDto(id, id, 0, url))
    }

    get("/api/favorites") {
        call.respond(store.tx {
            val u = me(call)
            favorites.values.filter { it.userId == u.id }.map { it.dto }
                .sortedWith(compareByDescending<FavoriteDto> { it.isPinned }.thenByDescending { it.id })
        })
    }
    post("/api/favorites") {
        val r = call.receive<CreateFavoriteRequest>()
        call.respond(store.tx {
            val u = me(call)
            var body = r.body; var media = r.mediaUrl; var label = r.sourceLabel
            if (r.chatId != null && r.messageId != null) {
                val c = chatOf(r.chatId!!, u.id); val m = messageOf(c, r.messageId!!, u.id)
                if (body.isBlank()) body = m.body
                media = media ?: m.mediaUrl
                label = label ?: chatDto(c, u.id).title
            }
            if (body.isBlank() && media == null) badRequest("Favorite is empty")
            val id = nextId()
            FavoriteDto(id, r.kind, r.title, body, r.contentType ?: contentTypeOf(media), media, r.chatId, r.messageId, label,
                createdAt = now().toString()).also { favorites[id] = Favorite(id, u.id, it) }
        })
    }
    put("/api/favorites/{id}") {
        val r = call.receive<UpdateFavoriteRequest>()
        call.respond(store.tx {
            val f = favorite(call.longParam("id"), me(call))
            f.dto = f.dto.copy(title = r.title ?: f.dto.title, body = r.body); f.dto
        })
    }
    post("/api/favorites/{id}/pin") {
        val r = call.receive<PinFavoriteRequest>()
        call.respond(store.tx {
            val f = favorite(call.longParam("id"), me(call))
            f.dto = f.dto.copy(isPinned = r.pinned, pinnedAt = if (r.pinned) now().toString() else null); f.dto
        })
    }
    delete("/api/favorites/{id}") {
        call.respond(store.tx { favorites.remove(favorite(call.longParam("id"), me(call)).id); OK })
    }
    post("/api/favorites/media") {
        store.tx { me(call) }
        val url = store.receiveUpload(call, "favorites").main
        call.respond(FavoriteMediaUploadResponse(url, contentTypeOf(url)))
    }
}
