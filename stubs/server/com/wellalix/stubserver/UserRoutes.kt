/*
 * Stands for: the backend's users service: profiles and their privacy settings, search, contacts
 * and contact sync, blocking, invites with the referral unlock, reports, account deletion.
 */
package com.wellalix.stubserver

import com.wellalix.app.data.model.ContactSyncMatchDto
import com.wellalix.app.data.model.ContactSyncRequest
import com.wellalix.app.data.model.ContactSyncResponse
import com.wellalix.app.data.model.DeleteAccountRequest
import com.wellalix.app.data.model.InviteClaimRequest
import com.wellalix.app.data.model.InviteStatusDto
import com.wellalix.app.data.model.InviteeBriefDto
import com.wellalix.app.data.model.ReportRequest
import com.wellalix.app.data.model.UpdateProfileRequest
import com.wellalix.app.data.model.UserDto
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

private val LEVELS = setOf("everyone", "contacts", "nobody")
/** Invites a user needs before entertainment opens. */
const val REQUIRED_INVITES = 1

private fun level(v: String?, old: String): String = when {
    v == null -> old
    v in LEVELS -> v
    else -> badRequest("Invalid privacy value")
}

fun Store.applyProfile(u: User, r: UpdateProfileRequest) {
    r.username?.let { name -> name.trim().removePrefix("@").takeIf { it.isNotEmpty() }?.let { checkUsername(it, u.id) } }
    if (r.displayName != null && r.displayName!!.isBlank()) badRequest("Name is required")
    val d = u.dto
    u.dto = d.copy(
        displayName = r.displayName?.trim() ?: d.displayName,
        username = r.username?.trim()?.removePrefix("@")?.ifEmpty { null } ?: d.username.takeIf { r.username == null },
        bio = r.bio ?: d.bio, statusText = r.statusText ?: d.statusText,
        statusEmojiUrl = r.statusEmojiUrl ?: d.statusEmojiUrl, avatarUrl = r.avatarUrl ?: d.avatarUrl,
        phone = r.phone?.trim()?.ifEmpty { null } ?: d.phone.takeIf { r.phone == null },
        privacyPhone = r.privacyPhone ?: d.privacyPhone, privacyEmail = r.privacyEmail ?: d.privacyEmail,
        privacyLastSeen = r.privacyLastSeen ?: d.privacyLastSeen, privacyOnline = r.privacyOnline ?: d.privacyOnline,
        privacySearch = r.privacySearch ?: d.privacySearch,
        whoSeesLastSeen = level(r.whoSeesLastSeen, d.whoSeesLastSeen), whoSeesOnline = level(r.whoSeesOnline, d.whoSeesOnline),
        whoSeesPhoto = level(r.whoSeesPhoto, d.whoSeesPhoto), whoSeesPhone = level(r.whoSeesPhone, d.whoSeesPhone),
        whoCanMessage = level(r.whoCanMessage, d.whoCanMessage),
        whoCanAddToGroups = level(r.whoCanAddToGroups, d.whoCanAddToGroups), whoCanCall = level(r.whoCanCall, d.whoCanCall),
        whoCanSearchMe = level(r.whoCanSearchMe, d.whoCanSearchMe), whoSeesGallery = level(r.whoSeesGallery, d.whoSeesGallery),
        whoSeesBio = level(r.whoSeesBio, d.whoSeesBio), whoSeesMusic = level(r.whoSeesMusic, d.whoSeesMusic),
        whoSeesGifts = level(r.whoSeesGifts, d.whoSeesGifts), whoSeesShowcase = level(r.whoSeesShowcase, d.whoSeesShowcase),
        giftsOnProfile = r.giftsOnProfile ?: d.giftsOnProfile,
        nameColor = r.nameColor ?: d.nameColor, avatarFrame = r.avatarFrame ?: d.avatarFrame,
        namePlate = r.namePlate ?: d.namePlate, profileLayout = r.profileLayout ?: d.profileLayout,
    )
}

/** Users that [viewer] may find: searchable, not blocking the viewer, matching name, username, email or phone. */
fun Store.search(viewer: User, q: String): List<UserDto> {
    val t = q.trim().removePrefix("@").lowercase()
    if (t.isEmpty()) return emptyList()
    return users.values.filter { u ->
        !u.deleted && u.id != viewer.id && viewer.id !in u.blocked &&
            u.dto.privacySearch && allows(u.dto.whoCanSearchMe, u, viewer.id) &&
            (u.dto.username?.lowercase()?.contains(t) == true || u.dto.displayName.lowercase().contains(t) ||
                u.email == t || (phoneKey(t) != null && phoneKey(u.dto.phone) == phoneKey(t) && allows(u.dto.whoSeesPhone, u, viewer.id)))
    }.take(50).map { userDto(it, viewer.id) }
}

fun Store.inviteStatus(u: User): InviteStatusDto {
    val invitees = users.values.filter { it.invitedBy == u.id && !it.deleted }
    val code = u.dto.inviteCode.orEmpty()
    return InviteStatusDto(
        inviteCode = code, inviteLink = "$publicBase/i/$code", appLink = "$publicBase/i/$code",
        invitedCount = invitees.size, requiredInvites = REQUIRED_INVITES,
        entertainmentUnlocked = u.dto.entertainmentUnlocked,
        invitees = invitees.map {
            InviteeBriefDto(it.id, it.dto.displayName, it.dto.username.orEmpty(), it.dto.avatarUrl, 0, it.invitedAt?.toString())
        },
    )
}

fun Route.userRoutes(store: Store) {
    get("/api/users/me") { call.respond(store.tx { me(call).let { userDto(it, it.id) } }) }
    put("/api/users/me") {
        val r = call.receive<UpdateProfileRequest>()
        call.respond(store.tx { me(call).let { applyProfile(it, r); userDto(it, it.id) } })
    }
    delete("/api/users/me") {
        val r = call.receive<DeleteAccountRequest>()
        call.respond(store.tx {
            val u = me(call)
            if (!Passwords.check(r.password, u.passHash)) badRequest("Wrong password")
            u.deleted = true
            u.email = "deleted-${u.id}"
            u.dto = u.dto.copy(username = null, email = null, phone = null)
            chats.values.filter { u.id in it.members && it.type != "private" }.forEach { c ->
                c.members.remove(u.id)
                if (c.members.isNotEmpty() && c.members.values.none { it.role == "owner" }) c.members.values.first().role = "owner"
                pushChat(c)
            }
            sessions.values.filter { it.userId == u.id }.toList().forEach { endSession(it) }
            SIMPLE_OK
        })
    }
    get("/api/users/search") {
        val q = call.request.queryParameters["q"].orEmpty()
        call.respond(store.tx { search(me(call), q) })
    }
    get("/api/users/contacts") {
        call.respond(store.tx { val u = me(call); contactsOf(u).map { userDto(it, u.id) } })
    }
    post("/api/users/contacts/sync") {
        val r = call.receive<ContactSyncRequest>()
        call.respond(store.tx {
            val u = me(call)
            val matches = r.phones.mapNotNull { phone ->
                val key = phoneKey(phone) ?: return@mapNotNull null
                u.phoneBook += key
                users.values.firstOrNull {
                    !it.deleted && it.id != u.id && u.id !in it.blocked && phoneKey(it.dto.phone) == key &&
                        it.dto.privacySearch && allows(it.dto.whoCanSearchMe, it, u.id)
                }?.let { ContactSyncMatchDto(userDto(it, u.id), phone) }
            }
            ContactSyncResponse(matches.distinctBy { it.user.id }, r.phones.size)
        })
    }
    get("/api/users/blocked") {
        call.respond(store.tx { val u = me(call); u.blocked.mapNotNull { users[it] }.map { userDto(it, u.id) } })
    }
    get("/api/users/me/invite") { call.respond(store.tx { inviteStatus(me(call)) }) }
    get("/api/users/by-username/{username}") {
        call.respond(store.tx {
            val u = me(call)
            val other = userByUsername(call.parameters["username"].orEmpty())?.takeIf { u.id !in it.blocked }
                ?: notFound("User not found")
            userDto(other, u.id)
        })
    }
    get("/api/users/{id}") {
        call.respond(store.tx {
            val u = me(call)
            val other = user(call.longParam("id"))
            if (u.id in other.blocked) notFound("User not found")
            userDto(other, u.id)
        })
    }
    post("/api/users/{id}/block") {
        call.respond(store.tx {
            val u = me(call)
            val other = user(call.longParam("id"))
            if (other.id == u.id) badRequest("Cannot block yourself")
            u.blocked += other.id
            OK
        })
    }
    delete("/api/users/{id}/block") {
        call.respond(store.tx { me(call).blocked.remove(call.longParam("id")); OK })
    }
    post("/api/invite/claim") {
        val r = call.receive<InviteClaimRequest>()
        call.respond(store.tx {
            val u = me(call)
            val inviter = users.values.firstOrNull { !it.deleted && it.dto.inviteCode.equals(r.code.trim(), true) }
                ?: notFound("Invite code not found")
            if (inviter.id == u.id) badRequest("Cannot use your own invite")
            if (u.invitedBy != null) fail(HttpStatusCode.Conflict, "Invite already claimed")
            u.invitedBy = inviter.id; u.invitedAt = now()
            ledger(inviter.id, INVITE_REWARD, "invite_reward", u.dto.displayName, "${u.id}")
            val count = users.values.count { it.invitedBy == inviter.id && !it.deleted }
            if (!inviter.dto.entertainmentUnlocked && count >= REQUIRED_INVITES) {
                inviter.dto = inviter.dto.copy(entertainmentUnlocked = true)
                hub.sendRaw(inviter.id, "entertainment_unlocked", buildJsonObject { put("inviteeName", u.dto.displayName) })
            }
            SIMPLE_OK
        })
    }
    post("/api/reports") {
        val r = call.receive<ReportRequest>()
        call.respond(store.tx {
            val u = me(call)
            if (r.targetType.isBlank()) badRequest()
            val id = nextId()
            reports[id] = Report(id, u.id, r.targetType, r.targetId, r.reason)
            OK
        })
    }
}
