/*
 * Stands for: the backend's chats service: private chats, groups and channels (slug, invite
 * tokens), members and roles, per-user pins, archive, mutes and folders, the support chat.
 */
package com.wellalix.stubserver

import com.wellalix.app.data.model.AddMembersRequest
import com.wellalix.app.data.model.ChannelPreviewDto
import com.wellalix.app.data.model.ChatFolderDto
import com.wellalix.app.data.model.ChatPresenceRequest
import com.wellalix.app.data.model.CreateChatRequest
import com.wellalix.app.data.model.CreateFolderRequest
import com.wellalix.app.data.model.DeleteChatRequest
import com.wellalix.app.data.model.InviteLinkDto
import com.wellalix.app.data.model.JoinByTokenRequest
import com.wellalix.app.data.model.MuteChatRequest
import com.wellalix.app.data.model.SetArchivedRequest
import com.wellalix.app.data.model.SetChannelDescriptionRequest
import com.wellalix.app.data.model.SetChannelSlugRequest
import com.wellalix.app.data.model.SetPinnedRequest
import com.wellalix.app.data.model.SetRoleRequest
import com.wellalix.app.data.model.UpdateFolderRequest
import com.wellalix.app.data.model.UpdateGroupRequest
import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.put
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import java.time.Instant

/** The private chat of [a] and [b], made on first use; a chat hidden by "delete for me" comes back. */
fun Store.privateChat(a: User, b: User): Chat {
    chats.values.firstOrNull { it.type == "private" && !it.isSecret && it.members.keys == setOf(a.id, b.id) }?.let {
        it.members[a.id]?.hidden = false
        return it
    }
    val c = Chat(nextId(), "private", null)
    c.members[a.id] = Member(a.id, "member"); c.members[b.id] = Member(b.id, "member")
    chats[c.id] = c
    return c
}

/** Whether [owner]'s privacy lets [other] write to them (and neither blocked the other). */
fun Store.canMessage(owner: User, other: User) =
    other.id !in owner.blocked && owner.id !in other.blocked && allows(owner.dto.whoCanMessage, owner, other.id)

private fun Store.checkSlug(slug: String, selfId: Long?) {
    if (!Regex("[A-Za-z0-9_]{3,32}").matches(slug)) badRequest("Invalid link")
    if (chats.values.any { it.slug.equals(slug, true) && it.id != selfId }) fail(HttpStatusCode.Conflict, "Link already taken")
}

private fun Store.adminChat(id: Long, u: User): Chat {
    val c = chatOf(id, u.id)
    if (!c.isAdmin(u.id)) forbidden()
    return c
}

/** Adds the users that allow it; returns who was added. */
private fun Store.addMembers(c: Chat, by: User, ids: Collection<Long>): List<Long> = ids.distinct().mapNotNull { id ->
    val u = users[id]?.takeIf { !it.deleted && id !in c.members } ?: return@mapNotNull null
    if (by.id in u.blocked || !allows(u.dto.whoCanAddToGroups, u, by.id)) return@mapNotNull null
    c.members[id] = Member(id, "member"); id
}

/** Finds a channel by slug, invite token or a link ending in one. */
private fun Store.channelByKey(key: String): Chat? {
    val k = key.trim().trimEnd('/').substringAfterLast('/').removePrefix("@").removePrefix("+")
    if (k.isEmpty()) return null
    return chats.values.firstOrNull { it.type != "private" && (it.inviteToken == k || (it.slug != null && it.slug.equals(k, true))) }
}

private fun Store.preview(c: Chat, viewerId: Long) =
    ChannelPreviewDto(c.id, c.type, c.title, c.avatarUrl, c.slug, c.description, c.members.size, viewerId in c.members)

fun Store.deleteChatForAll(c: Chat) {
    chats.remove(c.id)
    messages.values.removeIf { it.chatId == c.id }
    c.members.keys.forEach { hub.sendRaw(it, "chat_deleted", buildJsonObject { put("chatId", c.id) }) }
}

fun Route.chatRoutes(store: Store) {
    get("/api/chats") {
        call.respond(store.tx {
            val u = me(call)
            chats.values.filter { c -> c.members[u.id]?.hidden == false }
                .sortedWith(compareByDescending<Chat> { it.members[u.id]!!.pinned }.thenByDescending { it.updatedAt })
                .map { chatDto(it, u.id) }
        })
    }
    get("/api/chats/{id}") { call.respond(store.tx { val u = me(call); chatDto(chatOf(call.longParam("id"), u.id), u.id) }) }
    post("/api/chats") {
        val r = call.receive<CreateChatRequest>()
        call.respond(store.tx {
            val u = me(call)
            val c = when (r.type) {
                "private", "secret" -> {
                    val other = r.userId?.let { user(it) } ?: r.username?.let { userByUsername(it) } ?: notFound("User not found")
                    if (other.id == u.id) badRequest("Cannot chat with yourself")
                    if (!canMessage(other, u)) forbidden("This user does not accept messages from you")
                    if (r.isSecret || r.type == "secret") {
                        Chat(nextId(), "private", null).also {
                            it.isSecret = true
                            it.members[u.id] = Member(u.id, "member"); it.members[other.id] = Member(other.id, "member")
                            chats[it.id] = it
                        }
                    } else privateChat(u, other)
                }
                "group", "channel" -> {
                    if (r.title.isNullOrBlank()) badRequest("Title is required")
                    val c = Chat(nextId(), r.type, r.title!!.trim())
                    r.slug?.takeIf { it.isNotBlank() }?.let { checkSlug(it, null); c.slug = it }
                    c.description = r.description.orEmpty()
                    if (r.type == "channel") c.inviteToken = randomToken(9)
                    c.members[u.id] = Member(u.id, "owner")
                    addMembers(c, u, r.memberIds)
                    chats[c.id] = c
                    c
                }
                else -> badRequest("Unknown chat type")
            }
            pushChat(c)
            chatDto(c, u.id)
        })
    }
    post("/api/chats/{id}/presence") {
        val r = call.receive<ChatPresenceRequest>()
        call.respond(store.tx {
            val u = me(call)
            hub.typing(chatOf(call.longParam("id"), u.id).id, u.id, r.active, r.activity)
            OK
        })
    }
    get("/api/support/chat") {
        call.respond(store.tx {
            val u = me(call)
            val support = userByUsername("qchat_help") ?: notFound("User not found")
            if (support.id == u.id) badRequest("Cannot chat with yourself")
            chatDto(privateChat(u, support), u.id)
        })
    }
    post("/api/chats/{id}/clear") {
        call.respond(store.tx {
            val u = me(call)
            val c = chatOf(call.longParam("id"), u.id)
            c.members[u.id]!!.clearedBefore = messages.values.filter { it.chatId == c.id }.maxOfOrNull { it.id } ?: 0
            pushChat(c, listOf(u.id))
            OK
        })
    }
    post("/api/chats/{id}/delete") {
        val r = call.receive<DeleteChatRequest>()
        call.respond(store.tx {
            val u = me(call)
            val c = chatOf(call.longParam("id"), u.id)
            if (r.forEveryone) {
                if (c.type != "private" && c.members[u.id]?.role != "owner") forbidden()
                deleteChatForAll(c)
            } else {
                if (c.type == "private") {
                    c.members[u.id]!!.apply { hidden = true; clearedBefore = messages.values.filter { it.chatId == c.id }.maxOfOrNull { it.id } ?: 0 }
                } else {
                    c.members.remove(u.id)
                    pushChat(c)
                }
                hub.sendRaw(u.id, "chat_deleted", buildJsonObject { put("chatId", c.id) })
            }
            OK
        })
    }
    post("/api/chats/{id}/leave") {
        call.respond(store.tx {
            val u = me(call)
            val c = chatOf(call.longParam("id"), u.id)
            if (c.type == "private") badRequest("Cannot leave a private chat")
            val wasOwner = c.members.remove(u.id)?.role == "owner"
            if (c.members.isEmpty()) chats.remove(c.id)
            else {
                if (wasOwner) (c.members.values.firstOrNull { it.role == "admin" } ?: c.members.values.first()).role = "owner"
                pushChat(c)
            }
            OK
        })
    }
    put("/api/chats/{id}/pinned") {
        val r = call.receive<SetPinnedRequest>()
        call.respond(store.tx {
            val u = me(call); val c = chatOf(call.longParam("id"), u.id)
            c.members[u.id]!!.pinned = r.pinned
            pushChat(c, listOf(u.id)); SIMPLE_OK
        })
    }
    put("/api/chats/{id}/archived") {
        val r = call.receive<SetArchivedRequest>()
        call.respond(store.tx {
            val u = me(call); val c = chatOf(call.longParam("id"), u.id)
            c.members[u.id]!!.archived = r.archived
            pushChat(c, listOf(u.id)); SIMPLE_OK
        })
    }
    post("/api/chats/{id}/mute") {
        val r = call.receive<MuteChatRequest>()
        call.respond(store.tx {
            val u = me(call); val c = chatOf(call.longParam("id"), u.id)
            val minutes = r.mutedMinutes
            // null or 0 unmutes; a negative value mutes for good.
            c.members[u.id]!!.mutedUntil = when {
                minutes == null || minutes == 0 -> null
                minutes < 0 -> Instant.parse("9999-12-31T23:59:59Z")
                else -> now().plusSeconds(minutes * 60L)
            }
            pushChat(c, listOf(u.id)); OK
        })
    }
    put("/api/chats/{id}/members/{memberId}/role") {
        val r = call.receive<SetRoleRequest>()
        call.respond(store.tx {
            val u = me(call); val c = chatOf(call.longParam("id"), u.id)
            if (c.members[u.id]?.role != "owner") forbidden()
            val m = c.members[call.longParam("memberId")] ?: notFound("User not found")
            if (m.userId == u.id) badRequest()
            when (r.role) {
                "admin", "member" -> m.role = r.role
                "owner" -> { m.role = "owner"; c.members[u.id]!!.role = "admin" }
                else -> badRequest("Unknown role")
            }
            pushChat(c); OK
        })
    }
    post("/api/chats/{id}/members") {
        val r = call.receive<AddMembersRequest>()
        call.respond(store.tx {
            val u = me(call); val c = adminChat(call.longParam("id"), u)
            if (c.type == "private") badRequest()
            addMembers(c, u, r.userIds)
            pushChat(c); chatDto(c, u.id)
        })
    }
    delete("/api/chats/{id}/members/{memberId}") {
        call.respond(store.tx {
            val u = me(call); val c = adminChat(call.longParam("id"), u)
            val target = c.members[call.longParam("memberId")] ?: notFound("User not found")
            if (target.role == "owner" || target.userId == u.id) forbidden()
            c.members.remove(target.userId)
            hub.sendRaw(target.userId, "kicked", buildJsonObject { put("chatId", c.id) })
            pushChat(c); OK
        })
    }
    put("/api/chats/{id}") {
        val r = call.receive<UpdateGroupRequest>()
        call.respond(store.tx {
            val u = me(call); val c = adminChat(call.longParam("id"), u)
            if (c.type == "private") badRequest()
            r.title?.let { if (it.isBlank()) badRequest("Title is required"); c.title = it.trim() }
            r.avatarUrl?.let { c.avatarUrl = it.ifEmpty { null } }
            c.updatedAt = now()
            pushChat(c); chatDto(c, u.id)
        })
    }

    // ── channels ──
    get("/api/channels/by-slug/{slug}") {
        call.respond(store.tx {
            val u = me(call)
            val c = chats.values.firstOrNull { it.slug.equals(call.parameters["slug"], true) } ?: notFound("Chat not found")
            preview(c, u.id)
        })
    }
    get("/api/channels/by-invite/{token}") {
        call.respond(store.tx {
            val u = me(call)
            val c = chats.values.firstOrNull { it.inviteToken == call.parameters["token"] } ?: notFound("Chat not found")
            preview(c, u.id)
        })
    }
    post("/api/channels/join") {
        val r = call.receive<JoinByTokenRequest>()
        call.respond(store.tx {
            val u = me(call)
            val c = channelByKey(r.slugOrToken) ?: notFound("Chat not found")
            if (u.id !in c.members) {
                c.members[u.id] = Member(u.id, "member")
                pushChat(c)
            }
            chatDto(c, u.id)
        })
    }
    put("/api/channels/{id}/slug") {
        val r = call.receive<SetChannelSlugRequest>()
        call.respond(store.tx {
            val u = me(call); val c = adminChat(call.longParam("id"), u)
            val slug = r.slug?.trim()?.removePrefix("@")?.ifEmpty { null }
            slug?.let { checkSlug(it, c.id) }
            c.slug = slug
            pushChat(c); chatDto(c, u.id)
        })
    }
    put("/api/channels/{id}/description") {
        val r = call.receive<SetChannelDescriptionRequest>()
        call.respond(store.tx {
            val u = me(call); val c = adminChat(call.longParam("id"), u)
            c.description = r.description
            pushChat(c); chatDto(c, u.id)
        })
    }
    post("/api/channels/{id}/rotate-invite") {
        call.respond(store.tx {
            val u = me(call); val c = adminChat(call.longParam("id"), u)
            if (c.type == "private") badRequest()
            val t = randomToken(9).also { c.inviteToken = it }
            pushChat(c)
            InviteLinkDto(t, inviteLink(t))
        })
    }

    // ── folders ──
    fun Store.folderDto(f: Folder, u: User) =
        ChatFolderDto(f.id, f.name, f.chatIds.filter { chats[it]?.members?.containsKey(u.id) == true }, f.sortOrder)
    fun Store.ownChats(u: User, ids: List<Long>) = ids.distinct().filter { chats[it]?.members?.containsKey(u.id) == true }
    fun Store.folderOf(call: io.ktor.server.application.ApplicationCall, u: User) =
        folders[call.longParam("id")]?.takeIf { it.userId == u.id } ?: notFound("Folder not found")

    get("/api/folders") {
        call.respond(store.tx { val u = me(call); folders.values.filter { it.userId == u.id }.sortedBy { it.sortOrder }.map { folderDto(it, u) } })
    }
    post("/api/folders") {
        val r = call.receive<CreateFolderRequest>()
        call.respond(store.tx {
            val u = me(call)
            if (r.name.isBlank()) badRequest("Name is required")
            val f = Folder(nextId(), u.id, r.name.trim(), ownChats(u, r.chatIds), folders.values.count { it.userId == u.id })
            folders[f.id] = f
            folderDto(f, u)
        })
    }
    put("/api/folders/{id}") {
        val r = call.receive<UpdateFolderRequest>()
        call.respond(store.tx {
            val u = me(call); val f = folderOf(call, u)
            r.name?.let { if (it.isBlank()) badRequest("Name is required"); f.name = it.trim() }
            r.chatIds?.let { f.chatIds = ownChats(u, it) }
            folderDto(f, u)
        })
    }
    delete("/api/folders/{id}") {
        call.respond(store.tx { val u = me(call); folders.remove(folderOf(call, u).id); OK })
    }
}
