/*
 * Stands for: the backend's media storage: multipart uploads saved under <data dir>/uploads and
 * served from /uploads/... with Range requests (206 + Content-Range), as the app's players,
 * caches and resumable downloads ask.
 */
package com.wellalix.stubserver

import com.wellalix.app.data.model.MediaUploadResponse
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.content.OutgoingContent
import io.ktor.http.content.PartData
import io.ktor.http.content.forEachPart
import io.ktor.http.defaultForFileExtension
import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.receiveMultipart
import io.ktor.server.response.header
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.utils.io.ByteWriteChannel
import io.ktor.utils.io.toByteArray
import io.ktor.utils.io.writeFully
import java.io.File
import java.io.RandomAccessFile

/** What one multipart request brought: the stored files (by part name) and the plain fields. */
class Upload(val files: List<Pair<String, String>>, val fields: Map<String, String>) {
    val main get() = (files.firstOrNull { it.first == "file" } ?: files.firstOrNull())?.second ?: badRequest("No file")
    val thumb get() = files.firstOrNull { it.second != main }?.second
}

/** Saves every file part under uploads/[kind]/ with a fresh name; the URLs are relative ("/uploads/..."). */
suspend fun Store.receiveUpload(call: ApplicationCall, kind: String): Upload {
    val files = mutableListOf<Pair<String, String>>()
    val fields = mutableMapOf<String, String>()
    val dir = File(dataDir, "uploads/$kind").apply { mkdirs() }
    call.receiveMultipart(formFieldLimit = 512L * 1024 * 1024).forEachPart { part ->
        when (part) {
            is PartData.FileItem -> {
                val ext = part.originalFileName?.substringAfterLast('.', "")?.filter { it.isLetterOrDigit() }?.take(8)
                    ?.ifEmpty { null } ?: part.contentType?.contentSubtype?.filter { it.isLetterOrDigit() }?.take(8) ?: "bin"
                val name = randomToken(12) + "." + ext.lowercase()
                File(dir, name).writeBytes(part.provider().toByteArray())
                files += (part.name ?: "file") to "/uploads/$kind/$name"
            }
            is PartData.FormItem -> fields[part.name ?: ""] = part.value
            else -> {}
        }
        part.dispose()
    }
    return Upload(files, fields)
}

/** The file bytes [from]..[to] (inclusive), streamed. */
private class FileRange(val file: File, val from: Long, val to: Long, val type: ContentType, val code: HttpStatusCode) :
    OutgoingContent.WriteChannelContent() {
    override val contentLength get() = to - from + 1
    override val contentType get() = type
    override val status get() = code
    override suspend fun writeTo(channel: ByteWriteChannel) {
        RandomAccessFile(file, "r").use { raf ->
            raf.seek(from)
            val buf = ByteArray(64 * 1024)
            var left = contentLength
            while (left > 0) {
                val n = raf.read(buf, 0, minOf(buf.size.toLong(), left).toInt())
                if (n <= 0) break
                channel.writeFully(buf, 0, n)
                left -= n
            }
        }
    }
}

/** Sends [file], or the part a `Range: bytes=a-b` header asks for (206 + Content-Range; 416 past the end). */
suspend fun ApplicationCall.respondRanged(file: File, type: ContentType = ContentType.defaultForFileExtension(file.extension)) {
    val call = this
    val len = file.length()
    call.response.header(HttpHeaders.AcceptRanges, "bytes")
    val range = call.request.headers[HttpHeaders.Range]?.let { Regex("bytes=(\\d*)-(\\d*)").matchEntire(it.trim()) }
    if (range == null) return call.respond(FileRange(file, 0, len - 1, type, HttpStatusCode.OK))
    val (a, b) = range.destructured
    val from = if (a.isEmpty()) maxOf(0, len - (b.toLongOrNull() ?: 0)) else a.toLong()
    val to = if (a.isEmpty() || b.isEmpty()) len - 1 else minOf(b.toLong(), len - 1)
    if (from >= len || from > to) {
        call.response.header(HttpHeaders.ContentRange, "bytes */$len")
        return call.respond(HttpStatusCode.RequestedRangeNotSatisfiable, "")
    }
    call.response.header(HttpHeaders.ContentRange, "bytes $from-$to/$len")
    call.respond(FileRange(file, from, to, type, HttpStatusCode.PartialContent))
}

fun Route.mediaRoutes(store: Store) {
    post("/api/chats/media") {
        store.tx { me(call) }
        val up = store.receiveUpload(call, "chat")
        call.respond(MediaUploadResponse(up.main, up.thumb, up.fields["width"]?.trim()?.toIntOrNull(), up.fields["height"]?.trim()?.toIntOrNull()))
    }
    post("/api/users/me/avatar") {
        store.tx { me(call) }
        val up = store.receiveUpload(call, "avatars")
        call.respond(store.tx { val u = me(call); u.dto = u.dto.copy(avatarUrl = up.main); userDto(u, u.id) })
    }
    post("/api/chats/{id}/avatar") {
        store.tx { val u = me(call); if (!chatOf(call.longParam("id"), u.id).isAdmin(u.id)) forbidden() }
        val up = store.receiveUpload(call, "avatars")
        call.respond(store.tx {
            val u = me(call); val c = chatOf(call.longParam("id"), u.id)
            c.avatarUrl = up.main; c.updatedAt = now()
            pushChat(c); chatDto(c, u.id)
        })
    }
    get("/uploads/{path...}") {
        val root = File(store.dataDir, "uploads").canonicalFile
        val file = File(root, call.parameters.getAll("path").orEmpty().joinToString("/")).canonicalFile
        if (!file.path.startsWith(root.path + File.separator) || !file.isFile) notFound()
        call.respondRanged(file)
    }
}
