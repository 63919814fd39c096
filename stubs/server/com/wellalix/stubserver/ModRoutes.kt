/*
 * Stands for: the backend's moderator panel and announcements. A moderator is a user whose
 * UserDto.isSupportOperator is set (the seeded support account, or StubServer.makeModerator);
 * everyone else gets 403 under /api/moderator. Sanctions are enforced by the rest of the server:
 * "ban" ends the user's sessions and refuses sign-in and every call, "mute" refuses sending.
 * Every moderator change is written to the audit log.
 */
package com.wellalix.stubserver

import com.wellalix.app.data.model.AnnouncementAckRequest
import com.wellalix.app.data.model.AnnouncementDto
import com.wellalix.app.data.model.AnnouncementPendingResponse
import com.wellalix.app.data.model.AnnouncementReplyRequest
import com.wellalix.app.data.model.ModBroadcastRequest
import com.wellalix.app.data.model.ModEntertainmentRequest
import com.wellalix.app.data.model.ModMessagePreviewDto
import com.wellalix.app.data.model.ModOkResponse
import com.wellalix.app.data.model.ModOnlineUserDto
import com.wellalix.app.data.model.ModQpayBalanceRequest
import com.wellalix.app.data.model.ModReportDto
import com.wellalix.app.data.model.ModResolveReportRequest
import com.wellalix.app.data.model.ModSanctionRequest
import com.wellalix.app.data.model.ModStarsBalanceRequest
import com.wellalix.app.data.model.SendMessageRequest
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.put
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset

class Sanction(val userId: Long, val type: String, val until: Instant?, val reason: String, val byId: Long) {
    val createdAt: Instant = now()
    val active get() = until == null || until.isAfter(now())
}

class Announcement(val id: String, val text: String, val mediaUrl: String?, val targets: Set<Long>, val byId: Long) {
    val at: Instant = now()
    val readBy = linkedSetOf<Long>()
    val replies = mutableListOf<Triple<Long, String, Instant>>()
    fun dto() = AnnouncementDto(id, text, mediaUrl, mediaUrl?.let { if (it.substringAfterLast('.').lowercase() in setOf("mp4", "webm")) "video" else "image" }, at.toString())
}

fun Store.sanctionOf(userId: Long, type: String? = null) = sanctions[userId]?.takeIf { it.active && (type == null || it.type == type) }

/** Refuses a banned user anywhere (sign-in and every authenticated call). */
fun Store.checkNotBanned(userId: Long) {
    sanctionOf(userId, "ban")?.let { fail(HttpStatusCode.Forbidden, "Account banned" + (it.until?.let { u -> " until $u" } ?: "")) }
}

/** Refuses sending while muted. */
fun Store.checkNotMuted(userId: Long) {
    sanctionOf(userId, "mute")?.let { fail(HttpStatusCode.Forbidden, "You are muted" + (it.until?.let { u -> " until $u" } ?: "")) }
}

private fun Store.moderator(call: ApplicationCall): User = me(call).also { if (!it.dto.isSupportOperator) forbidden() }

private fun Store.audit(mod: User, action: String, targetId: Long?, detail: String = "") {
    auditLog += buildJsonObject {
        put("id", nextId()); put("moderatorId", mod.id); put("moderatorName", mod.dto.displayName); put("action", action)
        put("targetId", targetId); put("detail", detail); put("createdAt", now().toString())
    }
}

private inline fun <reified T> enc(v: T): JsonElement = wireJson.encodeToJsonElement(kotlinx.serialization.serializer<T>(), v)

private fun Sanction.json() = buildJsonObject {
    put("userId", userId); put("type", type); put("until", until?.toString()); put("reason", reason); put("createdAt", createdAt.toString())
}

private fun Store.reportDto(r: Report): ModReportDto {
    val rep = users[r.reporterId]
    val m = if (r.targetType == "message") messages[r.targetId] else null
    val target = when (r.targetType) { "user" -> users[r.targetId]?.dto?.displayName; "chat" -> chats[r.targetId]?.title; else -> null }
    return ModReportDto(r.id, r.reporterId, rep?.dto?.displayName.orEmpty(), rep?.dto?.username, r.targetType, r.targetId, target, r.reason, r.status,
        reportNotes[r.id].orEmpty(), r.createdAt.toString(), m?.let { preview(it) }, m?.chatId, m?.id)
}

private fun Store.preview(m: Message) = ModMessagePreviewDto(m.chatId, m.id, m.senderId, users[m.senderId]?.dto?.displayName.orEmpty(), m.type,
    m.body.take(120), m.body, m.createdAt.toString())

/** Who an announcement reaches: "self", "user" (targetUserId), "online", or "all". */
private fun Store.audience(mod: User, segment: String, target: Long?): Set<Long> = when (segment) {
    "self" -> setOf(mod.id)
    "user" -> setOf(user(target ?: badRequest("targetUserId is required")).id)
    "online" -> users.values.filter { !it.deleted && hub.isOnline(it.id) }.map { it.id }.toSet()
    "all" -> users.values.filter { !it.deleted && !it.dto.isOfficial }.map { it.id }.toSet()
    else -> badRequest("Unknown audience")
}

private fun Store.announce(mod: User, text: String, media: String?, targets: Set<Long>, popup: Boolean, dm: Boolean): Int {
    if (text.isBlank()) badRequest("Text is required")
    val a = Announcement("${nextId()}", text, media, targets, mod.id).also { announcements[it.id] = it }
    val from = userByUsername("qchat_updates") ?: mod
    targets.forEach { uid ->
        if (popup) hub.send(uid, "announcement", a.dto())
        // A user whose privacy refuses the sender still gets the popup.
        if (dm && uid != from.id) users[uid]?.let { runCatching { postMessage(privateChat(from, it), from, SendMessageRequest(text, if (media != null) "image" else "text", mediaUrl = media)) } }
    }
    audit(mod, "announce", null, text.take(80))
    return targets.size
}

private fun Announcement.stats() = buildJsonObject {
    put("id", id); put("text", text); put("at", at.toString())
    put("readCount", readBy.size); put("targetCount", targets.size); put("replyCount", replies.size)
}

private fun Store.summary(u: User) = buildJsonObject {
    val d = u.dto
    put("id", u.id); put("displayName", d.displayName); put("username", d.username); put("avatarUrl", d.avatarUrl); put("email", u.email)
    put("createdAt", u.createdAt.toString()); put("lastSeen", u.lastSeen?.toString()); put("isOnline", hub.isOnline(u.id))
    put("entertainmentUnlocked", d.entertainmentUnlocked); put("isSupportOperator", d.isSupportOperator)
    put("starsBalance", starsBalance(u.id)); put("qpayBalanceUsdt", wallet(u.id).usdt)
    put("chatCount", chats.values.count { u.id in it.members })
    val mine = messages.values.filter { it.senderId == u.id }
    put("messages7d", mine.count { it.createdAt.isAfter(now().minusSeconds(7 * 86400)) })
    put("messages30d", mine.count { it.createdAt.isAfter(now().minusSeconds(30 * 86400)) })
    u.invitedBy?.let { users[it] }?.let { put("invitedById", it.id); put("invitedByDisplayName", it.dto.displayName); put("invitedByUsername", it.dto.username) }
    sanctionOf(u.id)?.let { put("sanction", it.json()) }
}

fun Route.modRoutes(store: Store) {
    get("/api/moderator/stats") {
        call.respond(store.tx {
            moderator(call)
            val today = LocalDate.now(ZoneOffset.UTC).atStartOfDay().toInstant(ZoneOffset.UTC)
            buildJsonObject {
                put("users", users.values.count { !it.deleted }); put("online", users.keys.count { hub.isOnline(it) })
                put("chats", chats.size); put("messages", messages.size); put("messagesToday", messages.values.count { it.createdAt.isAfter(today) })
                put("newUsersToday", users.values.count { it.createdAt.isAfter(today) }); put("reportsOpen", reports.values.count { it.status == "open" })
                put("sanctions", sanctions.values.count { it.active }); put("statuses", statuses.size); put("calls", calls.size)
            }
        })
    }
    get("/api/moderator/stats/day") {
        call.respond(store.tx {
            moderator(call)
            val day = runCatching { LocalDate.parse(call.request.queryParameters["day"]) }.getOrElse { badRequest("Invalid day") }
            val from = day.atStartOfDay().toInstant(ZoneOffset.UTC); val to = from.plusSeconds(86400)
            fun Instant.inDay() = !isBefore(from) && isBefore(to)
            buildJsonObject {
                put("day", day.toString()); put("messages", messages.values.count { it.createdAt.inDay() })
                put("newUsers", users.values.count { it.createdAt.inDay() }); put("activeUsers", messages.values.filter { it.createdAt.inDay() }.map { it.senderId }.toSet().size)
            }
        })
    }
    get("/api/moderator/stats/active") {
        call.respond(store.tx {
            moderator(call)
            val days = when (call.request.queryParameters["period"]) { "day" -> 1L; "week" -> 7L; else -> 30L }
            val since = now().minusSeconds(days * 86400)
            val active = messages.values.filter { it.createdAt.isAfter(since) }.groupingBy { it.senderId }.eachCount()
            buildJsonObject { put("items", JsonArray(active.entries.sortedByDescending { it.value }.take(call.request.queryParameters["limit"]?.toIntOrNull() ?: 250)
                .mapNotNull { (id, n) -> users[id]?.let { buildJsonObject { put("id", id); put("displayName", it.dto.displayName); put("messages", n) } } })) }
        })
    }
    get("/api/moderator/stats/versions") {
        call.respond(store.tx {
            moderator(call)
            val platform = call.request.queryParameters["platform"]
            // The app sends no version of its own (no header or sign-in field carries one), so no
            // device is known to be outdated: "outdated" lists none, "all" every session.
            val outdatedOnly = call.request.queryParameters["filter"] == "outdated"
            buildJsonObject {
                put("latest", release.versionName)
                put("items", JsonArray(sessions.values.filter { !outdatedOnly && (platform == null || it.platform == platform) }.mapNotNull { s ->
                    users[s.userId]?.let { buildJsonObject { put("userId", it.id); put("displayName", it.dto.displayName); put("device", s.deviceModel); put("platform", s.platform) } }
                }))
            }
        })
    }
    get("/api/moderator/stars/stats") {
        call.respond(store.tx {
            moderator(call)
            val all = wallets.values.flatMap { it.ledger }
            buildJsonObject { put("totalBalance", all.sumOf { it.delta }); put("issued", all.filter { it.delta > 0 }.sumOf { it.delta }); put("spent", -all.filter { it.delta < 0 }.sumOf { it.delta }) }
        })
    }
    get("/api/moderator/online") {
        call.respond(store.tx {
            moderator(call)
            users.values.filter { hub.isOnline(it.id) }.take(call.request.queryParameters["limit"]?.toIntOrNull() ?: 100)
                .map { ModOnlineUserDto(it.id, it.dto.displayName, it.dto.username, it.dto.avatarUrl, it.lastSeen?.toString()) }
        })
    }
    get("/api/moderator/reports") {
        call.respond(store.tx {
            moderator(call)
            val st = call.request.queryParameters["status"] ?: "open"
            reports.values.filter { st == "all" || it.status == st }.reversed().take(call.request.queryParameters["limit"]?.toIntOrNull() ?: 100).map { reportDto(it) }
        })
    }
    post("/api/moderator/reports/{reportId}/resolve") {
        val r = call.receive<ModResolveReportRequest>()
        call.respond(store.tx {
            val mod = moderator(call); val rep = reports[call.longParam("reportId")] ?: notFound("Report not found")
            rep.status = r.status; reportNotes[rep.id] = r.note
            audit(mod, "report_${r.status}", rep.id, r.note); ModOkResponse(true)
        })
    }
    post("/api/moderator/users/{userId}/sanction") {
        val r = call.receive<ModSanctionRequest>()
        call.respond(store.tx {
            val mod = moderator(call); val u = user(call.longParam("userId"))
            if (u.id == mod.id) badRequest("Cannot sanction yourself")
            if (r.days < 0) badRequest("Invalid days")
            sanctions[u.id] = Sanction(u.id, r.type, if (r.days > 0) now().plusSeconds(r.days * 86400L) else null, r.reason, mod.id)
            if (r.type == "ban") sessions.values.filter { it.userId == u.id }.toList().forEach { endSession(it) }
            audit(mod, "sanction_${r.type}", u.id, r.reason); ModOkResponse(true)
        })
    }
    delete("/api/moderator/users/{userId}/sanction") {
        call.respond(store.tx {
            val mod = moderator(call); val id = call.longParam("userId")
            sanctions.remove(id) ?: notFound("No sanction")
            audit(mod, "sanction_cleared", id); ModOkResponse(true)
        })
    }
    get("/api/moderator/sanctions") {
        call.respond(store.tx {
            moderator(call)
            JsonArray(sanctions.values.filter { it.active }.map { s ->
                JsonObject(s.json() + ("displayName" to JsonPrimitive(users[s.userId]?.dto?.displayName)) + ("username" to JsonPrimitive(users[s.userId]?.dto?.username)))
            })
        })
    }
    post("/api/moderator/users/{userId}/qpay-balance") {
        val r = call.receive<ModQpayBalanceRequest>()
        call.respond(store.tx {
            val mod = moderator(call); val u = user(call.longParam("userId")); val w = wallet(u.id)
            if (w.usdt + r.deltaUsdt < 0) badRequest("Balance can't go below zero")
            w.usdt += r.deltaUsdt
            audit(mod, "qpay_balance", u.id, "${r.deltaUsdt}")
            buildJsonObject { put("ok", true); put("balanceUsdt", w.usdt) }
        })
    }
    post("/api/moderator/users/{userId}/stars") {
        val r = call.receive<ModStarsBalanceRequest>()
        call.respond(store.tx {
            val mod = moderator(call); val u = user(call.longParam("userId"))
            val bal = ledger(u.id, r.delta, "moderator", mod.dto.displayName)
            audit(mod, "stars_balance", u.id, "${r.delta}")
            buildJsonObject { put("ok", true); put("balance", bal) }
        })
    }
    post("/api/moderator/users/{userId}/entertainment") {
        val r = call.receive<ModEntertainmentRequest>()
        call.respond(store.tx {
            val mod = moderator(call); val u = user(call.longParam("userId"))
            u.dto = u.dto.copy(entertainmentUnlocked = r.unlocked)
            audit(mod, "entertainment", u.id, "${r.unlocked}")
            buildJsonObject { put("ok", true); put("entertainmentUnlocked", r.unlocked) }
        })
    }
    get("/api/moderator/audit") {
        call.respond(store.tx { moderator(call); JsonArray(auditLog.reversed().take(call.request.queryParameters["limit"]?.toIntOrNull() ?: 100)) })
    }
    get("/api/moderator/search") {
        call.respond(store.tx {
            val mod = moderator(call); val q = call.request.queryParameters["q"].orEmpty().trim().removePrefix("@").lowercase()
            if (q.isEmpty()) emptyList() else users.values.filter { !it.deleted && ("${it.id}" == q || it.email.contains(q) ||
                it.dto.displayName.lowercase().contains(q) || it.dto.username?.lowercase()?.contains(q) == true) }.take(50).map { userDto(it, mod.id).copy(email = it.email) }
        })
    }
    get("/api/moderator/users") {
        call.respond(store.tx {
            val mod = moderator(call); val q = call.request.queryParameters["q"]?.trim()?.lowercase()
            val offset = call.request.queryParameters["offset"]?.toIntOrNull() ?: 0; val limit = call.request.queryParameters["limit"]?.toIntOrNull() ?: 150
            users.values.filter { !it.deleted && (q.isNullOrEmpty() || it.dto.displayName.lowercase().contains(q) || it.email.contains(q) || it.dto.username?.lowercase()?.contains(q) == true) }
                .drop(offset).take(limit).map { userDto(it, mod.id).copy(email = it.email) }
        })
    }
    get("/api/moderator/users/{userId}") { call.respond(store.tx { moderator(call); summary(user(call.longParam("userId"))) }) }
    get("/api/moderator/users/{userId}/chats") {
        call.respond(store.tx {
            moderator(call); val u = user(call.longParam("userId"))
            JsonArray(chats.values.filter { u.id in it.members }.map { enc(chatDto(it, u.id)) })
        })
    }
    get("/api/moderator/users/{userId}/chats/{chatId}/messages") {
        call.respond(store.tx {
            moderator(call); val u = user(call.longParam("userId")); val c = chatOf(call.longParam("chatId"), u.id)
            val before = call.request.queryParameters["before"]?.toLongOrNull()
            JsonArray(messages.values.filter { it.chatId == c.id && (before == null || it.id < before) }.takeLast(PAGE).map { enc(messageDto(it, u.id)) })
        })
    }
    get("/api/moderator/messages/search") {
        call.respond(store.tx {
            moderator(call); val q = call.request.queryParameters["q"]?.trim().orEmpty()
            if (q.isEmpty()) badRequest()
            JsonArray(messages.values.filter { it.body.contains(q, true) }.reversed().take(call.request.queryParameters["limit"]?.toIntOrNull() ?: 50)
                .map { m -> JsonObject(enc(preview(m)) as JsonObject + ("chatTitle" to JsonPrimitive(chats[m.chatId]?.title))) })
        })
    }
    delete("/api/moderator/chats/{chatId}/messages/{messageId}") {
        call.respond(store.tx {
            val mod = moderator(call)
            val m = messages[call.longParam("messageId")]?.takeIf { it.chatId == call.longParam("chatId") } ?: notFound("Message not found")
            messages.remove(m.id)
            chats[m.chatId]?.members?.keys?.forEach { hub.sendRaw(it, "message_deleted", buildJsonObject { put("chatId", m.chatId); put("messageId", m.id) }) }
            audit(mod, "message_deleted", m.id, m.body.take(80)); ModOkResponse(true)
        })
    }
    // The form's field names differ between the app's DTO (segment) and its announce screen (audience): both are read.
    post("/api/moderator/announce") {
        val b = call.receive<JsonObject>()
        fun s(k: String) = (b[k] as? JsonPrimitive)?.contentOrNull
        fun f(k: String) = (b[k] as? JsonPrimitive)?.booleanOrNull
        call.respond(store.tx {
            val mod = moderator(call)
            val targets = audience(mod, s("segment") ?: s("audience") ?: "self", (b["targetUserId"] as? JsonPrimitive)?.longOrNull)
            ModOkResponse(true, announce(mod, s("text").orEmpty(), s("mediaUrl")?.ifBlank { null }, targets, f("asPopup") ?: true, f("asDm") ?: false))
        })
    }
    post("/api/moderator/broadcast") {
        val r = call.receive<ModBroadcastRequest>()
        call.respond(store.tx { val mod = moderator(call); ModOkResponse(true, announce(mod, r.text, null, audience(mod, r.segment, null), false, true)) })
    }
    get("/api/moderator/announce/list") { call.respond(store.tx { moderator(call); JsonArray(announcements.values.reversed().map { it.stats() }) }) }
    get("/api/moderator/announce/stats") {
        call.respond(store.tx { moderator(call); buildJsonObject { announcements.values.lastOrNull()?.let { put("stats", it.stats()) } } })
    }
    get("/api/moderator/announce/{id}/replies") {
        call.respond(store.tx {
            moderator(call); val a = announcements[call.parameters["id"]] ?: notFound()
            JsonArray(a.replies.map { (uid, text, at) -> buildJsonObject { put("userId", uid); put("displayName", users[uid]?.dto?.displayName); put("text", text); put("at", at.toString()) } })
        })
    }
    get("/api/moderator/qubi/features") { call.respond(store.tx { moderator(call); buildJsonObject { put("ok", true); put("features", qubiFeaturesJson()) } }) }
    // One slot at a time: {"slot": id, "enabled": bool}.
    put("/api/moderator/qubi/features") {
        val b = call.receive<JsonObject>()
        call.respond(store.tx {
            val mod = moderator(call)
            val slot = (b["slot"] as? JsonPrimitive)?.contentOrNull?.takeIf { Regex("[a-z0-9_]{1,32}").matches(it) } ?: badRequest("Invalid slot")
            qubiFeatures[slot] = (b["enabled"] as? JsonPrimitive)?.booleanOrNull ?: badRequest("enabled is required")
            audit(mod, "qubi_feature", null, "$slot=${qubiFeatures[slot]}")
            buildJsonObject { put("ok", true); put("features", qubiFeaturesJson()) }
        })
    }
    // A trial for everyone: {"days": n, "broadcast": bool}; with broadcast every user gets a message about it.
    post("/api/moderator/qubi/trial") {
        val b = call.receive<JsonObject>()
        call.respond(store.tx {
            val mod = moderator(call)
            val days = (b["days"] as? JsonPrimitive)?.contentOrNull?.toIntOrNull()?.takeIf { it in 1..365 } ?: badRequest("Invalid days")
            qubiTrialUntil = now().plusSeconds(days * 86400L)
            val sent = if ((b["broadcast"] as? JsonPrimitive)?.booleanOrNull == true)
                announce(mod, "Qubi: free trial for $days days", null, audience(mod, "all", null), popup = false, dm = true) else 0
            audit(mod, "qubi_trial", null, "$days days")
            buildJsonObject { put("ok", true); put("features", qubiFeaturesJson()); put("trialUntil", qubiTrialUntil.toString()); put("messagesSent", sent) }
        })
    }

    get("/api/announcements/pending") {
        call.respond(store.tx {
            val u = me(call)
            AnnouncementPendingResponse(true, announcements.values.lastOrNull { u.id in it.targets && u.id !in it.readBy }?.dto())
        })
    }
    post("/api/announcements/ack") {
        val r = call.receive<AnnouncementAckRequest>()
        call.respond(store.tx {
            val u = me(call); val a = announcements[r.id]?.takeIf { u.id in it.targets } ?: notFound()
            a.readBy += u.id; ModOkResponse(true)
        })
    }
    post("/api/announcements/reply") {
        val r = call.receive<AnnouncementReplyRequest>()
        call.respond(store.tx {
            val u = me(call)
            val a = announcements.values.firstOrNull { it.id == "${r.id}" && u.id in it.targets } ?: notFound()
            if (r.text.isBlank()) badRequest("Text is required")
            a.readBy += u.id; a.replies += Triple(u.id, r.text.trim(), now())
            buildJsonObject { put("ok", true) }
        })
    }
}
