/*
 * Stands for: the backend's realtime hub. One WebSocket per app session at /ws?token=<access>;
 * every frame is {"type": ..., "payload": ...} as data/ws/WebSocketClient reads it. Presence on
 * connect/disconnect, typing from the client, and the events that the REST handlers raise.
 */
package com.wellalix.stubserver

import com.wellalix.app.data.model.TypingEvent
import io.ktor.server.routing.Route
import io.ktor.server.websocket.DefaultWebSocketServerSession
import io.ktor.server.websocket.webSocket
import io.ktor.websocket.CloseReason
import io.ktor.websocket.Frame
import io.ktor.websocket.close
import io.ktor.websocket.readText
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class Hub(private val store: Store) {
    class Conn(val userId: Long, val sessionId: String) {
        val out = Channel<Frame>(Channel.UNLIMITED)
    }

    val conns = ConcurrentHashMap<Long, CopyOnWriteArrayList<Conn>>()

    fun isOnline(userId: Long) = conns[userId]?.isNotEmpty() == true

    fun sendRaw(userId: Long, type: String, payload: JsonElement) {
        val text = buildJsonObject { put("type", type); put("payload", payload) }.toString()
        conns[userId]?.forEach { it.out.trySend(Frame.Text(text)) }
    }

    inline fun <reified T> send(userId: Long, type: String, payload: T) =
        sendRaw(userId, type, wireJson.encodeToJsonElement(payload))

    /** Tells the session's sockets it was ended, then closes them with a reason the client reads as a revoke. */
    fun revoke(sessionId: String, reason: String = "session_revoked") {
        conns.values.flatten().filter { it.sessionId == sessionId }.forEach {
            it.out.trySend(Frame.Text(buildJsonObject {
                put("type", "session_revoked"); put("payload", buildJsonObject { put("reason", reason) })
            }.toString()))
            it.out.trySend(Frame.Close(CloseReason(4001, "session_revoked")))
        }
    }

    /** Users who share a chat with [userId] and may see its online state. */
    private fun presenceAudience(u: User): Set<Long> = store.chats.values
        .filter { u.id in it.members && it.type != "channel" }
        .flatMap { it.members.keys }.toSet() - u.id

    private fun pushPresence(u: User) = presenceAudience(u).forEach { viewer ->
        val d = store.userDto(u, viewer)
        sendRaw(viewer, "user_presence", buildJsonObject {
            put("userId", u.id); put("isOnline", d.isOnline); put("lastSeen", d.lastSeen)
        })
    }

    fun route(r: Route) = r.webSocket("/ws") { serve(this) }

    private suspend fun serve(ws: DefaultWebSocketServerSession) {
        val session = store.tx { sessionFor(ws.call) } ?: return ws.close(CloseReason(4401, "unauthorized"))
        val conn = Conn(session.userId, session.id)
        store.tx {
            val list = conns.getOrPut(session.userId) { CopyOnWriteArrayList() }
            list += conn
            if (list.size == 1) users[session.userId]?.let { pushPresence(it) }
        }
        val writer = ws.launch {
            for (f in conn.out) {
                ws.outgoing.send(f)
                if (f is Frame.Close) break
            }
        }
        try {
            for (frame in ws.incoming) {
                if (frame is Frame.Text) runCatching { onClientFrame(conn, frame.readText()) }
            }
        } finally {
            writer.cancel()
            store.tx {
                val list = conns[conn.userId]
                list?.remove(conn)
                if (list.isNullOrEmpty()) users[conn.userId]?.let { it.lastSeen = now(); pushPresence(it) }
            }
        }
    }

    /** The client sends only typing: {"type":"typing","payload":{"chatId":..,"isTyping":..}}. */
    private fun onClientFrame(conn: Conn, text: String) {
        val env = wireJson.parseToJsonElement(text).jsonObject
        if (env["type"]?.jsonPrimitive?.contentOrNull != "typing") return
        val p = env["payload"] as? JsonObject ?: return
        val chatId = p["chatId"]?.jsonPrimitive?.let { it.longOrNull ?: it.content.toLongOrNull() } ?: return
        val typing = p["isTyping"]?.jsonPrimitive?.booleanOrNull ?: true
        store.tx { typing(chatId, conn.userId, typing, "text") }
    }

    /** A typing/activity event from [userId] to the other members of the chat. */
    fun typing(chatId: Long, userId: Long, active: Boolean, activity: String) {
        val chat = store.chats[chatId] ?: return
        if (userId !in chat.members) return
        chat.members.keys.filter { it != userId }.forEach { send(it, "typing", TypingEvent(chatId, userId, active, activity)) }
    }
}
