/*
 * Stands for: the backend's call signalling. 1:1 calls run ringing -> answered -> ended (or
 * declined, cancelled, missed after RING_SECONDS), relay SDP and ICE over the WebSocket, and leave a
 * call-log message and history entries. Group calls keep their participants and relay signals to
 * the target user (0 = everyone). Media never passes here (WebRTC is peer to peer).
 */
package com.wellalix.stubserver

import com.wellalix.app.data.model.CallDto
import com.wellalix.app.data.model.CallHistoryEntryDto
import com.wellalix.app.data.model.CallHistoryResponse
import com.wellalix.app.data.model.CallIceDto
import com.wellalix.app.data.model.CallIceRequest
import com.wellalix.app.data.model.CallSdpDto
import com.wellalix.app.data.model.CallSdpRequest
import com.wellalix.app.data.model.CallSignalRequest
import com.wellalix.app.data.model.CreateGroupCallRequest
import com.wellalix.app.data.model.GroupCallDto
import com.wellalix.app.data.model.GroupCallSignalRequest
import com.wellalix.app.data.model.IceServerDto
import com.wellalix.app.data.model.IceServersResponse
import com.wellalix.app.data.model.SendMessageRequest
import com.wellalix.app.data.model.StartCallRequest
import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import java.time.Duration
import java.time.Instant

const val RING_SECONDS = 45L

class Call(val id: Long, val callerId: Long, val calleeId: Long, val chatId: Long, val type: String, val sdpOffer: String?) {
    var status = "ringing"
    var sdpAnswer: String? = null
    val createdAt: Instant = now()
    var answeredAt: Instant? = null
    var endedAt: Instant? = null
    val live get() = status == "ringing" || status == "answered"
    fun other(userId: Long) = if (userId == callerId) calleeId else callerId
}

class GroupCall(val id: Long, val chatId: Long, val type: String, val createdBy: Long) {
    var status = "active"
    val participants = linkedSetOf<Long>()
    val createdAt: Instant = now()
}

fun Store.callDto(c: Call): CallDto {
    val a = users[c.callerId]; val b = users[c.calleeId]
    return CallDto(c.id, c.callerId, c.calleeId, c.chatId, c.type, c.status, c.sdpOffer, c.sdpAnswer, c.createdAt.toString(),
        a?.dto?.displayName, a?.dto?.avatarUrl, b?.dto?.displayName, b?.dto?.avatarUrl)
}

private fun Store.callOf(id: Long, userId: Long): Call {
    val c = calls[id] ?: notFound("Call not found")
    if (userId != c.callerId && userId != c.calleeId) notFound("Call not found")
    return c
}

/** Ends a live call with [status], tells both sides and writes the call-log message. */
fun Store.finishCall(c: Call, status: String) {
    if (!c.live) return
    val answered = c.answeredAt
    c.status = status; c.endedAt = now()
    val dto = callDto(c)
    listOf(c.callerId, c.calleeId).forEach { hub.send(it, "call_ended", dto) }
    val secs = answered?.let { Duration.between(it, c.endedAt).seconds } ?: 0
    val body = buildJsonObject { put("callId", c.id); put("callType", c.type); put("outcome", status); put("durationSec", secs) }
    val chat = chats[c.chatId] ?: return
    val caller = users[c.callerId] ?: return
    runCatching { postMessage(chat, caller, SendMessageRequest(body.toString(), "call")) }
}

/** Rings that nobody answered in time become missed calls. */
fun Store.expireCalls() = calls.values.filter { it.status == "ringing" && it.createdAt.plusSeconds(RING_SECONDS).isBefore(now()) }
    .forEach { finishCall(it, "missed") }

private fun Store.groupCallDto(g: GroupCall) = GroupCallDto(g.id, g.chatId, g.type, g.status, g.createdBy, g.participants.toList(), g.createdAt.toString())

private fun Store.groupCallOf(id: Long, userId: Long): GroupCall {
    val g = groupCalls[id] ?: notFound("Call not found")
    chatOf(g.chatId, userId)
    return g
}

/** Adds [u] to the call and tells the others, who then send the newcomer an offer. */
private fun Store.joinGroupCall(g: GroupCall, u: User): GroupCallDto {
    if (g.status != "active") fail(HttpStatusCode.Conflict, "Call has ended")
    if (g.participants.add(u.id)) (g.participants - u.id).forEach {
        hub.sendRaw(it, "group_call_joined", buildJsonObject { put("chatId", g.chatId); put("callId", g.id); put("userId", u.id) })
    }
    return groupCallDto(g)
}

private fun Store.endGroupCall(g: GroupCall) {
    if (g.status != "active") return
    g.status = "ended"; g.participants.clear()
    chats[g.chatId]?.members?.keys?.forEach { hub.sendRaw(it, "group_call_ended", buildJsonObject { put("chatId", g.chatId); put("callId", g.id) }) }
}

fun Route.callRoutes(store: Store) {
    post("/api/calls") {
        val r = call.receive<StartCallRequest>()
        call.respond(store.tx {
            val u = me(call); val peer = user(r.calleeId)
            if (peer.id == u.id) badRequest("Cannot call yourself")
            if (u.id in peer.blocked || peer.id in u.blocked || !allows(peer.dto.whoCanCall, peer, u.id)) forbidden("This user does not accept calls from you")
            if (calls.values.any { it.live && (peer.id == it.callerId || peer.id == it.calleeId) }) fail(HttpStatusCode.Conflict, "User is busy")
            val chat = r.chatId?.let { chatOf(it, u.id) } ?: privateChat(u, peer)
            val c = Call(nextId(), u.id, peer.id, chat.id, r.callType, r.sdpOffer).also { calls[it.id] = it }
            hub.send(peer.id, "call_offer", callDto(c))
            callDto(c)
        })
    }
    get("/api/calls/ice-servers") {
        store.tx { me(call) }
        call.respond(IceServersResponse(store.iceServers.map { IceServerDto(listOf(it)) }))
    }
    get("/api/calls/history") {
        val limit = call.request.queryParameters["limit"]?.toIntOrNull() ?: 100
        call.respond(store.tx {
            val u = me(call)
            CallHistoryResponse(calls.values.filter { u.id == it.callerId || u.id == it.calleeId }.reversed().take(limit).map { c ->
                val peer = users[c.other(u.id)]
                CallHistoryEntryDto(c.id, c.other(u.id), peer?.let { userDto(it, u.id).displayName }.orEmpty(), peer?.dto?.username,
                    peer?.let { userDto(it, u.id).avatarUrl }, c.type, c.status, c.callerId == u.id,
                    c.answeredAt?.let { a -> Duration.between(a, c.endedAt ?: now()).toMillis() } ?: 0, c.createdAt.toString(), c.endedAt?.toString())
            })
        })
    }
    get("/api/calls/{id}") { call.respond(store.tx { callDto(callOf(call.longParam("id"), me(call).id)) }) }
    post("/api/calls/{id}/answer") {
        val r = call.receive<CallSignalRequest>()
        call.respond(store.tx {
            val u = me(call); val c = callOf(call.longParam("id"), u.id)
            if (u.id != c.calleeId || c.status != "ringing") fail(HttpStatusCode.Conflict, "Call is ${c.status}")
            c.status = "answered"; c.sdpAnswer = r.sdpAnswer; c.answeredAt = now()
            listOf(c.callerId, c.calleeId).forEach { hub.send(it, "call_answer", callDto(c)) }
            callDto(c)
        })
    }
    post("/api/calls/{id}/decline") {
        call.respond(store.tx {
            val u = me(call); val c = callOf(call.longParam("id"), u.id)
            if (c.status == "ringing") finishCall(c, if (u.id == c.calleeId) "declined" else "cancelled")
            callDto(c)
        })
    }
    post("/api/calls/{id}/end") {
        call.respond(store.tx {
            val u = me(call); val c = callOf(call.longParam("id"), u.id)
            finishCall(c, when { c.status == "answered" -> "ended"; u.id == c.calleeId -> "declined"; else -> "cancelled" })
            callDto(c)
        })
    }
    post("/api/calls/{id}/heartbeat") {
        call.respond(store.tx { mapOf("ok" to callOf(call.longParam("id"), me(call).id).live) })
    }
    post("/api/calls/{id}/sdp") {
        val r = call.receive<CallSdpRequest>()
        call.respond(store.tx {
            val u = me(call); val c = callOf(call.longParam("id"), u.id)
            if (!c.live) fail(HttpStatusCode.Conflict, "Call is ${c.status}")
            hub.send(c.other(u.id), "call_sdp", CallSdpDto(c.id, u.id, r.type, r.sdp)); OK
        })
    }
    post("/api/calls/{id}/ice") {
        val r = call.receive<CallIceRequest>()
        call.respond(store.tx {
            val u = me(call); val c = callOf(call.longParam("id"), u.id)
            if (!c.live) fail(HttpStatusCode.Conflict, "Call is ${c.status}")
            hub.send(c.other(u.id), "call_ice", CallIceDto(c.id, u.id, r.candidate, r.sdpMid, r.sdpMLineIndex)); OK
        })
    }

    post("/api/group-calls") {
        val r = call.receive<CreateGroupCallRequest>()
        call.respond(store.tx {
            val u = me(call); val chat = chatOf(r.chatId, u.id)
            groupCalls.values.firstOrNull { it.chatId == chat.id && it.status == "active" }?.let { return@tx joinGroupCall(it, u) }
            val g = GroupCall(nextId(), chat.id, r.callType, u.id).also { it.participants += u.id; groupCalls[it.id] = it }
            chat.members.keys.forEach { hub.sendRaw(it, "group_call_started", buildJsonObject { put("chatId", chat.id); put("call", wireJson.encodeToJsonElement(GroupCallDto.serializer(), groupCallDto(g))) }) }
            groupCallDto(g)
        })
    }
    post("/api/group-calls/{id}/join") {
        call.respond(store.tx {
            val u = me(call); joinGroupCall(groupCallOf(call.longParam("id"), u.id), u)
        })
    }
    post("/api/group-calls/{id}/leave") {
        call.respond(store.tx {
            val u = me(call); val g = groupCallOf(call.longParam("id"), u.id)
            g.participants.remove(u.id)
            if (g.participants.isEmpty()) endGroupCall(g)
            OK
        })
    }
    post("/api/group-calls/{id}/end") {
        call.respond(store.tx {
            val u = me(call); val g = groupCallOf(call.longParam("id"), u.id)
            if (u.id != g.createdBy && chats[g.chatId]?.isAdmin(u.id) != true) forbidden()
            endGroupCall(g); OK
        })
    }
    post("/api/group-calls/{id}/signal") {
        val r = call.receive<GroupCallSignalRequest>()
        call.respond(store.tx {
            val u = me(call); val g = groupCallOf(call.longParam("id"), u.id)
            if (u.id !in g.participants) forbidden("Not in the call")
            val payload = buildJsonObject {
                put("callId", g.id); put("fromUserId", u.id); put("targetUserId", r.targetUserId); put("type", r.type)
                put("sdp", r.sdp); put("candidate", r.candidate); put("sdpMid", r.sdpMid); put("sdpMLineIndex", r.sdpMLineIndex)
            }
            val targets = if (r.targetUserId == 0L) g.participants - u.id else setOf(r.targetUserId).filter { it in g.participants }
            if (targets.isEmpty()) notFound("Target is not in the call")
            targets.forEach { hub.sendRaw(it, "group_call_signal", payload) }
            OK
        })
    }
}
