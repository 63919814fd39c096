/*
 * Stands for: the backend's messages service: send (idempotent on clientMsgId, scheduled, view-once,
 * polls), edit, delete, read marks, reactions, pins, forward, search, readers, channel comments.
 */
package com.wellalix.stubserver

import com.wellalix.app.data.model.CommentUserDto
import com.wellalix.app.data.model.CreateMessageCommentRequest
import com.wellalix.app.data.model.EditMessageRequest
import com.wellalix.app.data.model.ForwardMessageRequest
import com.wellalix.app.data.model.MessageCommentDto
import com.wellalix.app.data.model.MessageCommentPreviewDto
import com.wellalix.app.data.model.MessageCommentsPreviewResponse
import com.wellalix.app.data.model.PinMessageRequest
import com.wellalix.app.data.model.SendMessageRequest
import com.wellalix.app.data.model.SetReactionRequest
import com.wellalix.app.data.model.VotePollRequest
import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.put
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import java.time.Instant

const val PAGE = 50

/** Sends each member the message as they see it. */
fun Store.pushMessage(m: Message, type: String) {
    val c = chats[m.chatId] ?: return
    c.members.keys.filter { visible(m, it) }.forEach { hub.send(it, type, messageDto(m, it)) }
}

/** Stores a message by [u] in [c] and tells the members (a scheduled one waits for [deliverDue]). */
fun Store.postMessage(c: Chat, u: User, r: SendMessageRequest): Message {
    r.clientMsgId?.let { key -> clientMsgIds["${u.id}:$key"]?.let { messages[it] }?.let { return it } }
    checkNotMuted(u.id)
    if (c.type == "channel" && !c.isAdmin(u.id)) forbidden("Only admins can post in this channel")
    if (c.type == "private") {
        val other = c.members.keys.firstOrNull { it != u.id }?.let { users[it] }
        if (other != null && (other.deleted || !canMessage(other, u))) forbidden("This user does not accept messages from you")
    }
    if (r.body.isBlank() && r.mediaUrl.isNullOrBlank()) badRequest("Message is empty")
    val m = Message(nextId(), c.id, u.id, r.type.ifBlank { "text" }, r.body)
    m.mediaUrl = r.mediaUrl; m.thumbUrl = r.thumbUrl; m.mediaWidth = r.mediaWidth; m.mediaHeight = r.mediaHeight
    m.isEncrypted = r.isEncrypted; m.mediaGroupId = r.mediaGroupId; m.albumIndex = r.albumIndex; m.viewOnce = r.isViewOnce
    r.replyToId?.let { id -> m.replyToId = id; m.replyToSenderId = messages[id]?.takeIf { it.chatId == c.id }?.senderId }
    r.forwardedFromId?.let { id -> m.forwardedFromId = id; m.forwardedFromName = users[id]?.dto?.displayName }
    if (m.type == "poll") m.body = pollBody(r.body)
    r.scheduledAt?.let { s ->
        val at = runCatching { Instant.parse(s) }.getOrElse { badRequest("Invalid scheduledAt") }
        if (at.isAfter(now())) m.scheduledAt = at
    }
    messages[m.id] = m
    r.clientMsgId?.let { clientMsgIds["${u.id}:$it"] = m.id }
    if (m.delivered) deliver(m) else hub.send(u.id, "new_message", messageDto(m, u.id))
    if (m.delivered) qubiAsk(c, u, m)
    return m
}

private fun Store.deliver(m: Message) {
    val c = chats[m.chatId] ?: return
    c.updatedAt = m.createdAt
    c.members.values.forEach { it.hidden = false }
    pushMessage(m, "new_message")
}

/** Delivers the scheduled messages whose time has come. */
fun Store.deliverDue() {
    messages.values.filter { it.scheduledAt?.isAfter(now()) == false }.forEach {
        it.scheduledAt = null; it.createdAt = now(); deliver(it)
    }
}

/** A poll body as the app writes it, {"q":..,"o":[{"t":..,"v":[voter ids]}],..}, with the votes emptied. */
private fun pollBody(body: String): String {
    val o = runCatching { wireJson.parseToJsonElement(body).jsonObject }.getOrElse { badRequest("Invalid poll") }
    val opts = o["o"] as? JsonArray ?: badRequest("Invalid poll")
    if (opts.size < 2) badRequest("A poll needs two options")
    return JsonObject(o + ("o" to JsonArray(opts.map { JsonObject(it.jsonObject + ("v" to JsonArray(emptyList()))) }))).toString()
}

private fun vote(body: String, userId: Long, index: Int): String {
    val o = wireJson.parseToJsonElement(body).jsonObject
    val opts = o["o"]!!.jsonArray
    if (index !in opts.indices) badRequest("Invalid option")
    val multiple = listOf("m", "multiple").any { (o[it] as? JsonPrimitive)?.booleanOrNull == true }
    val updated = opts.mapIndexed { i, opt ->
        val voters = opt.jsonObject["v"]?.jsonArray?.mapNotNull { it.jsonPrimitive.longOrNull }.orEmpty().toMutableList()
        if (i == index) { if (userId in voters) voters.remove(userId) else voters += userId }
        else if (!multiple) voters.remove(userId)
        JsonObject(opt.jsonObject + ("v" to JsonArray(voters.map { JsonPrimitive(it) })))
    }
    return JsonObject(o + ("o" to JsonArray(updated))).toString()
}

private fun Store.commentDto(cm: Comment, nested: Boolean = true): MessageCommentDto = MessageCommentDto(
    cm.id, cm.messageId, cm.chatId, cm.userId, cm.body, cm.replyToId, cm.createdAt.toString(),
    users[cm.userId]?.let { CommentUserDto(it.id, it.dto.displayName, it.dto.username, it.dto.avatarUrl) },
    if (nested) cm.replyToId?.let { comments[it] }?.let { commentDto(it, false) } else null,
)

fun Route.messageRoutes(store: Store) {
    get("/api/chats/{id}/messages") {
        val before = call.request.queryParameters["before"]?.toLongOrNull()
        call.respond(store.tx {
            val u = me(call)
            val c = chatOf(call.longParam("id"), u.id)
            chatMessages(c, u.id).filter { before == null || it.id < before }.takeLast(PAGE).map { messageDto(it, u.id) }
        })
    }
    post("/api/chats/{id}/messages") {
        val r = call.receive<SendMessageRequest>()
        call.respond(store.tx {
            val u = me(call)
            messageDto(postMessage(chatOf(call.longParam("id"), u.id), u, r), u.id)
        })
    }
    put("/api/chats/{id}/messages/{messageId}") {
        val r = call.receive<EditMessageRequest>()
        call.respond(store.tx {
            val u = me(call); val c = chatOf(call.longParam("id"), u.id)
            val m = messageOf(c, call.longParam("messageId"), u.id)
            if (m.senderId != u.id) forbidden()
            if (r.body.isBlank() && m.mediaUrl == null) badRequest("Message is empty")
            m.body = r.body; m.editedAt = now()
            if (m.delivered) pushMessage(m, "message_edited")
            messageDto(m, u.id)
        })
    }
    delete("/api/chats/{id}/messages/{messageId}") {
        val forEveryone = call.request.queryParameters["forEveryone"]?.toBoolean() ?: true
        call.respond(store.tx {
            val u = me(call); val c = chatOf(call.longParam("id"), u.id)
            val m = messageOf(c, call.longParam("messageId"), u.id)
            if (forEveryone) {
                if (m.senderId != u.id && !c.isAdmin(u.id)) forbidden()
                val audience = c.members.keys.filter { visible(m, it) }
                messages.remove(m.id)
                audience.forEach {
                    hub.sendRaw(it, "message_deleted", buildJsonObject { put("chatId", c.id); put("messageId", m.id) })
                }
            } else {
                m.hiddenFor += u.id
                hub.sendRaw(u.id, "message_deleted", buildJsonObject { put("chatId", c.id); put("messageId", m.id) })
            }
            OK
        })
    }
    post("/api/chats/{id}/messages/{messageId}/react") {
        val r = call.receive<SetReactionRequest>()
        call.respond(store.tx {
            val u = me(call); val c = chatOf(call.longParam("id"), u.id)
            val m = messageOf(c, call.longParam("messageId"), u.id)
            // The same emoji again (or an empty one) takes the reaction back.
            if (r.emoji.isBlank() || m.reactions[u.id] == r.emoji) m.reactions.remove(u.id) else m.reactions[u.id] = r.emoji
            pushMessage(m, "message_reaction")
            messageDto(m, u.id)
        })
    }
    post("/api/chats/{id}/messages/{messageId}/view-once") {
        call.respond(store.tx {
            val u = me(call); val c = chatOf(call.longParam("id"), u.id)
            val m = messageOf(c, call.longParam("messageId"), u.id)
            if (!m.viewOnce) badRequest("Not a view-once message")
            if (m.senderId == u.id) return@tx messageDto(m, u.id)
            if (u.id in m.viewOnceOpenedBy) fail(HttpStatusCode.Gone, "Already opened")
            m.viewOnceOpenedBy += u.id
            hub.sendRaw(m.senderId, "message_view_once_opened",
                buildJsonObject { put("chatId", c.id); put("messageId", m.id); put("userId", u.id) })
            // This answer is the only one that carries the media to the recipient.
            messageDto(m, m.senderId).copy(isRead = true, viewOnceOpened = true, reactions = messageDto(m, u.id).reactions)
        })
    }
    post("/api/chats/{id}/messages/{messageId}/poll/vote") {
        val r = call.receive<VotePollRequest>()
        call.respond(store.tx {
            val u = me(call); val c = chatOf(call.longParam("id"), u.id)
            val m = messageOf(c, call.longParam("messageId"), u.id)
            if (m.type != "poll") badRequest("Not a poll")
            m.body = vote(m.body, u.id, r.optionIndex)
            pushMessage(m, "message_edited")
            messageDto(m, u.id)
        })
    }
    post("/api/chats/{id}/forward") {
        val r = call.receive<ForwardMessageRequest>()
        call.respond(store.tx {
            val u = me(call)
            val src = chatOf(call.longParam("id"), u.id)
            val m = messageOf(src, r.messageId, u.id)
            if (m.viewOnce) forbidden()
            val target = chatOf(r.targetChatId, u.id)
            val origin = m.forwardedFromId ?: m.senderId
            val copy = postMessage(target, u, SendMessageRequest(
                body = m.body, type = m.type, mediaUrl = m.mediaUrl, thumbUrl = m.thumbUrl, mediaWidth = m.mediaWidth,
                mediaHeight = m.mediaHeight, isEncrypted = m.isEncrypted,
                forwardedFromId = origin.takeUnless { r.hideForwardHeader },
            ))
            messageDto(copy, u.id)
        })
    }
    put("/api/chats/{id}/message-pin") {
        val r = call.receive<PinMessageRequest>()
        call.respond(store.tx {
            val u = me(call); val c = chatOf(call.longParam("id"), u.id)
            r.messageId?.let { messageOf(c, it, u.id) }
            if (r.forEveryone) {
                if (c.type != "private" && !c.isAdmin(u.id)) forbidden()
                c.pinnedMessageId = r.messageId
                c.members.values.forEach { it.myPinnedMessageId = null }
                pushChat(c)
            } else {
                c.members[u.id]!!.myPinnedMessageId = r.messageId
                pushChat(c, listOf(u.id))
            }
            chatDto(c, u.id)
        })
    }
    get("/api/chats/{id}/messages/{messageId}/readers") {
        call.respond(store.tx {
            val u = me(call); val c = chatOf(call.longParam("id"), u.id)
            val m = messageOf(c, call.longParam("messageId"), u.id)
            c.members.values.filter { it.userId != m.senderId && it.lastReadId >= m.id }
                .mapNotNull { users[it.userId] }.map { userDto(it, u.id) }
        })
    }
    post("/api/chats/{id}/read") {
        val body = call.receive<Map<String, Long>>()
        call.respond(store.tx {
            val u = me(call); val c = chatOf(call.longParam("id"), u.id)
            val upTo = body["messageId"] ?: body.values.maxOrNull() ?: badRequest()
            val mem = c.members[u.id]!!
            if (upTo > mem.lastReadId) {
                mem.lastReadId = upTo
                c.members.keys.filter { it != u.id }.forEach {
                    hub.sendRaw(it, "message_read", buildJsonObject { put("chatId", c.id); put("userId", u.id); put("messageId", upTo) })
                }
            }
            OK
        })
    }
    get("/api/messages/search") {
        val q = call.request.queryParameters["q"].orEmpty().trim()
        call.respond(store.tx {
            val u = me(call)
            if (q.isEmpty()) return@tx emptyList()
            messages.values.filter { it.delivered && !it.isEncrypted && it.type != "poll" && it.body.contains(q, true) && visible(it, u.id) }
                .takeLast(PAGE).reversed().map { messageDto(it, u.id) }
        })
    }

    // ── comments on posts ──
    get("/api/chats/{chatId}/messages/{messageId}/comments") {
        call.respond(store.tx {
            val u = me(call); val c = chatOf(call.longParam("chatId"), u.id)
            val m = messageOf(c, call.longParam("messageId"), u.id)
            comments.values.filter { it.messageId == m.id }.map { commentDto(it) }
        })
    }
    post("/api/chats/{chatId}/messages/{messageId}/comments") {
        val r = call.receive<CreateMessageCommentRequest>()
        call.respond(store.tx {
            val u = me(call); val c = chatOf(call.longParam("chatId"), u.id)
            val m = messageOf(c, call.longParam("messageId"), u.id)
            if (r.body.isBlank()) badRequest("Comment is empty")
            r.replyToId?.let { id -> if (comments[id]?.messageId != m.id) badRequest() }
            val cm = Comment(nextId(), m.id, c.id, u.id, r.body.trim(), r.replyToId)
            comments[cm.id] = cm
            commentDto(cm)
        })
    }
    get("/api/chats/{chatId}/message-comments/preview") {
        val ids = call.request.queryParameters["ids"].orEmpty().split(',').mapNotNull { it.trim().toLongOrNull() }
        call.respond(store.tx {
            val u = me(call); val c = chatOf(call.longParam("chatId"), u.id)
            MessageCommentsPreviewResponse(ids.mapNotNull { id ->
                val m = messages[id]?.takeIf { it.chatId == c.id && visible(it, u.id) } ?: return@mapNotNull null
                val list = comments.values.filter { it.messageId == id }
                MessageCommentPreviewDto(id, list.size,
                    list.reversed().map { it.userId }.distinct().take(3).mapNotNull { users[it] }
                        .map { CommentUserDto(it.id, it.dto.displayName, it.dto.username, it.dto.avatarUrl) },
                    if (c.type == "channel") readCount(m) else null)
            })
        })
    }
    delete("/api/message-comments/{commentId}") {
        call.respond(store.tx {
            val u = me(call)
            val cm = comments[call.longParam("commentId")] ?: notFound()
            val c = chatOf(cm.chatId, u.id)
            if (cm.userId != u.id && !c.isAdmin(u.id)) forbidden()
            comments.remove(cm.id)
            OK
        })
    }
}
