/*
 * Stands for: the backend's profile extras: the photo gallery (privacy, likes, comments), the
 * showcase blocks, profile music (single upload and the resumable chunked session), profile style
 * with its cover, and the cosmetics shop whose frames are bought with stars.
 */
package com.wellalix.stubserver

import com.wellalix.app.data.model.CosmeticShopBuyRequest
import com.wellalix.app.data.model.CosmeticShopBuyResponse
import com.wellalix.app.data.model.CosmeticShopDto
import com.wellalix.app.data.model.CosmeticShopItemDto
import com.wellalix.app.data.model.CreateGalleryCommentRequest
import com.wellalix.app.data.model.GalleryCommentDto
import com.wellalix.app.data.model.GalleryLikeResponse
import com.wellalix.app.data.model.ProfileGalleryDeniedUserDto
import com.wellalix.app.data.model.ProfileGalleryDto
import com.wellalix.app.data.model.ProfileGalleryPhotoDto
import com.wellalix.app.data.model.ProfileMusicDto
import com.wellalix.app.data.model.ProfileMusicUploadSessionDto
import com.wellalix.app.data.model.ProfileMusicUploadSessionRequest
import com.wellalix.app.data.model.ProfileShowcaseDto
import com.wellalix.app.data.model.ProfileStyleBatchRequest
import com.wellalix.app.data.model.ProfileStyleBatchResponse
import com.wellalix.app.data.model.ProfileStyleDto
import com.wellalix.app.data.model.UpdateGalleryPrivacyRequest
import com.wellalix.app.data.model.UpdateProfileShowcaseRequest
import com.wellalix.app.data.model.UpdateProfileStyleRequest
import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.request.receiveChannel
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.put
import io.ktor.utils.io.toByteArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import java.io.File
import java.io.RandomAccessFile
import java.time.Instant

class GalleryPhoto(val id: Long, val ownerId: Long, val mediaUrl: String) {
    val createdAt: Instant = now()
    val likes = linkedSetOf<Long>()
    val comments = mutableListOf<GalleryCommentDto>()
}

/** Per-user profile extras. */
class Profile {
    var galleryDenied = listOf<Long>()
    var showcase = listOf<com.wellalix.app.data.model.ProfileShowcaseBlockDto>()
    var music: ProfileMusicDto? = null
    var upload: MusicUpload? = null
    var style = ProfileStyleDto()
    val ownedFrames = linkedSetOf<String>()
}

class MusicUpload(val id: String, val fileName: String, val totalSize: Long, val file: File)

/** Frames on sale: id to (label, price in stars); the dc_* ones are the app's paid frames at its prices. */
val FRAMES = linkedMapOf("neon" to ("Неон" to 50), "aurora" to ("Аврора" to 120), "pixel" to ("Пиксель" to 200)) +
    listOf("dc_sunset" to "Ситх", "dc_ocean" to "X-Wing", "dc_sakura" to "Рей", "dc_pulse" to "Чубакка", "dc_neon" to "Штурмовик",
        "dc_frost" to "R2-D2", "dc_ember" to "Звезда Смерти", "dc_void" to "Сокол", "dc_aurora" to "BB-8", "dc_crystal" to "Йода",
        "dc_galaxy" to "Мандалорец", "dc_gold" to "Джедай", "dc_boost" to "Кайло Рен", "dc_holo" to "Асока", "dc_nitro" to "Дарт Вейдер")
        .mapIndexed { i, (id, label) -> id to (label to listOf(20, 25, 30, 35, 40, 45, 50, 55, 60, 65, 70, 75, 80, 90, 100)[i]) }

fun Store.profile(userId: Long) = profiles.getOrPut(userId) { Profile() }

private fun Store.canSeeGallery(owner: User, viewerId: Long) =
    allows(owner.dto.whoSeesGallery, owner, viewerId) && (viewerId == owner.id || viewerId !in profile(owner.id).galleryDenied)

private fun Store.galleryDto(owner: User, viewerId: Long): ProfileGalleryDto {
    val mine = owner.id == viewerId
    val can = canSeeGallery(owner, viewerId)
    val denied = if (mine) profile(owner.id).galleryDenied else emptyList()
    return ProfileGalleryDto(
        ownerId = owner.id, whoSees = owner.dto.whoSeesGallery, canView = can, canManage = mine,
        photos = if (!can) emptyList() else galleryPhotos.values.filter { it.ownerId == owner.id }.reversed().map { photoDto(it, viewerId) },
        deniedUserIds = denied,
        deniedUsers = denied.mapNotNull { users[it] }.map { ProfileGalleryDeniedUserDto(it.id, it.dto.displayName, it.dto.username, it.dto.avatarUrl) },
    )
}

private fun photoDto(p: GalleryPhoto, viewerId: Long) =
    ProfileGalleryPhotoDto(p.id, p.mediaUrl, p.likes.size, p.comments.size, viewerId in p.likes, p.createdAt.toString())

private fun Store.photoFor(id: Long, viewerId: Long): GalleryPhoto {
    val p = galleryPhotos[id] ?: notFound("Photo not found")
    if (!canSeeGallery(user(p.ownerId), viewerId)) notFound("Photo not found")
    return p
}

private fun Store.showcaseDto(owner: User, viewerId: Long): ProfileShowcaseDto {
    val can = allows(owner.dto.whoSeesShowcase, owner, viewerId)
    return ProfileShowcaseDto(owner.id, can, owner.id == viewerId, if (can) profile(owner.id).showcase else emptyList())
}

private fun Store.musicOf(owner: User, viewerId: Long): ProfileMusicDto =
    profile(owner.id).music?.takeIf { allows(owner.dto.whoSeesMusic, owner, viewerId) } ?: notFound("No profile music")

private fun Store.setMusic(u: User, url: String, fileName: String): ProfileMusicDto =
    ProfileMusicDto(nextId(), u.id, fileName.substringBeforeLast('.').ifBlank { "Music" }, 0, url).also { profile(u.id).music = it }

private fun MusicUpload.dto() = ProfileMusicUploadSessionDto(id, file.length(), totalSize, fileName)

/** The style as stored, with the cosmetics that live on the user's profile. */
private fun Store.styleOf(u: User) = profile(u.id).style.copy(
    nameColor = u.dto.nameColor, avatarFrame = u.dto.avatarFrame, namePlate = u.dto.namePlate, profileLayout = u.dto.profileLayout,
)

private fun Store.shop(u: User): CosmeticShopDto {
    val owned = profile(u.id).ownedFrames.toList()
    return CosmeticShopDto(balance = starsBalance(u.id), owned = owned,
        items = FRAMES.map { (id, v) -> CosmeticShopItemDto(id, v.first, v.second, id, id in owned) })
}

fun Route.profileRoutes(store: Store) {
    get("/api/gallery/me") { call.respond(store.tx { val u = me(call); galleryDto(u, u.id) }) }
    get("/api/gallery/users/{userId}") { call.respond(store.tx { galleryDto(user(call.longParam("userId")), me(call).id) }) }
    post("/api/gallery/me/photos/upload") {
        store.tx { me(call) }
        val url = store.receiveUpload(call, "gallery").main
        call.respond(store.tx { val u = me(call); GalleryPhoto(nextId(), u.id, url).also { galleryPhotos[it.id] = it }.let { photoDto(it, u.id) } })
    }
    delete("/api/gallery/me/photos/{photoId}") {
        call.respond(store.tx {
            val u = me(call)
            galleryPhotos[call.longParam("photoId")]?.takeIf { it.ownerId == u.id } ?: notFound("Photo not found")
            galleryPhotos.remove(call.longParam("photoId")); SIMPLE_OK
        })
    }
    put("/api/gallery/me/privacy") {
        val r = call.receive<UpdateGalleryPrivacyRequest>()
        call.respond(store.tx {
            val u = me(call)
            r.whoSees?.let { w -> applyProfile(u, com.wellalix.app.data.model.UpdateProfileRequest(whoSeesGallery = w)) }
            r.deniedUserIds?.let { ids -> profile(u.id).galleryDenied = ids.distinct().filter { it != u.id && users.containsKey(it) } }
            galleryDto(u, u.id)
        })
    }
    post("/api/gallery/photos/{photoId}/like") {
        call.respond(store.tx {
            val u = me(call); val p = photoFor(call.longParam("photoId"), u.id)
            if (!p.likes.remove(u.id)) p.likes += u.id
            GalleryLikeResponse(u.id in p.likes, p.likes.size)
        })
    }
    get("/api/gallery/photos/{photoId}/comments") {
        call.respond(store.tx { photoFor(call.longParam("photoId"), me(call).id).comments.toList() })
    }
    post("/api/gallery/photos/{photoId}/comments") {
        val r = call.receive<CreateGalleryCommentRequest>()
        call.respond(store.tx {
            val u = me(call); val p = photoFor(call.longParam("photoId"), u.id)
            if (r.body.isBlank()) badRequest("Comment is empty")
            GalleryCommentDto(nextId(), p.id, u.id, r.body.trim(), now().toString(), userDto(u, u.id)).also { p.comments += it }
        })
    }
    delete("/api/gallery/comments/{commentId}") {
        call.respond(store.tx {
            val u = me(call); val id = call.longParam("commentId")
            val p = galleryPhotos.values.firstOrNull { p -> p.comments.any { it.id == id } } ?: notFound("Comment not found")
            if (!p.comments.removeIf { it.id == id && (it.userId == u.id || p.ownerId == u.id) }) forbidden()
            SIMPLE_OK
        })
    }

    get("/api/profile-showcase/me") { call.respond(store.tx { val u = me(call); showcaseDto(u, u.id) }) }
    get("/api/profile-showcase/users/{userId}") { call.respond(store.tx { showcaseDto(user(call.longParam("userId")), me(call).id) }) }
    put("/api/profile-showcase/me") {
        val r = call.receive<UpdateProfileShowcaseRequest>()
        call.respond(store.tx {
            val u = me(call)
            if (r.blocks.size > 12) badRequest("Too many blocks")
            profile(u.id).showcase = r.blocks.mapIndexed { i, b -> b.copy(index = i) }
            showcaseDto(u, u.id)
        })
    }
    post("/api/profile-showcase/me/photo/upload") {
        store.tx { me(call) }
        val url = store.receiveUpload(call, "showcase").main
        call.respond(mapOf("mediaUrl" to url, "url" to url))
    }

    get("/api/profile-music/me") { call.respond(store.tx { val u = me(call); musicOf(u, u.id) }) }
    delete("/api/profile-music/me") { call.respond(store.tx { profile(me(call).id).music = null; SIMPLE_OK }) }
    get("/api/profile-music/{userId}") { call.respond(store.tx { musicOf(user(call.longParam("userId")), me(call).id) }) }
    post("/api/profile-music/me/upload") {
        store.tx { me(call) }
        val up = store.receiveUpload(call, "music")
        call.respond(store.tx { setMusic(me(call), up.main, up.main.substringAfterLast('/')) })
    }
    // The chunked session: start, resume (GET), PUT raw chunks at X-Chunk-Offset, complete.
    post("/api/profile-music/me/upload/session") {
        val r = call.receive<ProfileMusicUploadSessionRequest>()
        call.respond(store.tx {
            val u = me(call)
            if (r.totalSize <= 0 || r.totalSize > 50L * 1024 * 1024) fail(HttpStatusCode.PayloadTooLarge, "File too large")
            val ext = r.fileName.substringAfterLast('.', "mp3").filter { it.isLetterOrDigit() }.take(8).ifEmpty { "mp3" }
            val f = File(dataDir, "uploads/music/${randomToken(12)}.$ext").apply { parentFile.mkdirs(); writeBytes(ByteArray(0)) }
            MusicUpload(randomToken(12), r.fileName, r.totalSize, f).also { profile(u.id).upload = it }.dto()
        })
    }
    get("/api/profile-music/me/upload/session") {
        call.respond(store.tx { profile(me(call).id).upload?.dto() ?: notFound("No upload session") })
    }
    put("/api/profile-music/me/upload/session/{uploadId}") {
        val up = store.tx { profile(me(call).id).upload?.takeIf { it.id == call.parameters["uploadId"] } ?: notFound("No upload session") }
        val offset = call.request.headers["X-Chunk-Offset"]?.toLongOrNull() ?: badRequest("X-Chunk-Offset is required")
        val bytes = call.receiveChannel().toByteArray()
        synchronized(up) {
            if (offset != up.file.length()) fail(HttpStatusCode.Conflict, "Offset mismatch: expected ${up.file.length()}")
            if (offset + bytes.size > up.totalSize) badRequest("Chunk past the end")
            RandomAccessFile(up.file, "rw").use { it.seek(offset); it.write(bytes) }
        }
        call.respond(buildJsonObject { put("offset", up.file.length()); put("complete", up.file.length() == up.totalSize) })
    }
    post("/api/profile-music/me/upload/session/{uploadId}/complete") {
        call.respond(store.tx {
            val u = me(call); val p = profile(u.id)
            val up = p.upload?.takeIf { it.id == call.parameters["uploadId"] } ?: notFound("No upload session")
            if (up.file.length() != up.totalSize) fail(HttpStatusCode.Conflict, "Upload is incomplete")
            p.upload = null
            setMusic(u, "/uploads/music/${up.file.name}", up.fileName)
        })
    }

    get("/api/profile-style") { call.respond(store.tx { styleOf(me(call)) }) }
    put("/api/profile-style") {
        val r = call.receive<UpdateProfileStyleRequest>()
        call.respond(store.tx {
            val u = me(call)
            r.avatarFrame?.takeIf { it in FRAMES && it !in profile(u.id).ownedFrames }?.let { forbidden("Frame is not bought") }
            u.dto = u.dto.copy(nameColor = r.nameColor ?: u.dto.nameColor, avatarFrame = r.avatarFrame ?: u.dto.avatarFrame,
                namePlate = r.namePlate ?: u.dto.namePlate, profileLayout = r.profileLayout ?: u.dto.profileLayout)
            r.profileTheme?.let { profile(u.id).style = profile(u.id).style.copy(profileTheme = it) }
            styleOf(u)
        })
    }
    post("/api/profile-style/batch") {
        val r = call.receive<ProfileStyleBatchRequest>()
        call.respond(store.tx { me(call); ProfileStyleBatchResponse(r.userIds.distinct().mapNotNull { id -> users[id]?.let { "$id" to styleOf(it) } }.toMap()) })
    }
    post("/api/profile-style/cover") {
        store.tx { me(call) }
        val url = store.receiveUpload(call, "covers").main
        call.respond(store.tx { val u = me(call); profile(u.id).style = profile(u.id).style.copy(profileCoverUrl = url); styleOf(u) })
    }
    delete("/api/profile-style/cover") {
        call.respond(store.tx { val u = me(call); profile(u.id).style = profile(u.id).style.copy(profileCoverUrl = null); styleOf(u) })
    }
    get("/api/profile-style/shop") { call.respond(store.tx { shop(me(call)) }) }
    // Refusals keep ok:false in a 200 body, as the buy flow reads them.
    post("/api/profile-style/shop/buy") {
        val r = call.receive<CosmeticShopBuyRequest>()
        call.respond(store.tx {
            val u = me(call); val p = profile(u.id)
            val (label, price) = FRAMES[r.frameId] ?: return@tx CosmeticShopBuyResponse(false, "Unknown frame", starsBalance(u.id), p.ownedFrames.toList())
            if (r.frameId !in p.ownedFrames) {
                if (starsBalance(u.id) < price) return@tx CosmeticShopBuyResponse(false, "Not enough stars", starsBalance(u.id), p.ownedFrames.toList(), r.frameId, label)
                ledger(u.id, -price, "cosmetic_frame", label)
                p.ownedFrames += r.frameId
            }
            CosmeticShopBuyResponse(true, null, starsBalance(u.id), p.ownedFrames.toList(), r.frameId, label)
        })
    }
}
