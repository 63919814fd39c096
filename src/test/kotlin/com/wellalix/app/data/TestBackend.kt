package com.wellalix.app.data

import com.wellalix.app.data.model.AuthResponse
import com.wellalix.app.data.model.LoginRequest
import com.wellalix.app.data.model.MessageDto
import com.wellalix.app.data.model.RefreshRequest
import com.wellalix.app.data.model.RegisterRequest
import com.wellalix.app.data.model.SendMessageRequest
import com.wellalix.app.data.model.UserDto
import io.ktor.http.HttpStatusCode
import io.ktor.serialization.kotlinx.json.json
import io.ktor.server.application.install
import io.ktor.server.cio.CIO
import io.ktor.server.engine.embeddedServer
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.routing
import io.ktor.server.websocket.WebSockets
import io.ktor.server.websocket.webSocket
import io.ktor.websocket.Frame
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json

/**
 * A few backend routes in process on 127.0.0.1, for the data-layer tests until the replacement
 * server (stubs/server) is in the build: login, refresh, users/me, a chat's messages and /ws.
 */
class TestBackend : AutoCloseable {
    val user = UserDto(id = 1, displayName = "Ann")
    @Volatile var failSends = false
    @Volatile var sends = 0
    var wsFrames: List<String> = emptyList()
    private val messages = mutableListOf<MessageDto>()

    private val server = embeddedServer(CIO, port = 0, host = "127.0.0.1") {
        install(ContentNegotiation) { json(Json { ignoreUnknownKeys = true }) }
        install(WebSockets)
        routing {
            post("/api/auth/register") {
                call.receive<RegisterRequest>()
                call.respond(AuthResponse("a0", "r0", user))
            }
            post("/api/auth/login") {
                val req = call.receive<LoginRequest>()
                if (req.password == "secret") call.respond(AuthResponse("a1", "r1", user)) else call.respond(HttpStatusCode.Unauthorized)
            }
            post("/api/auth/refresh") {
                if (call.receive<RefreshRequest>().refreshToken == "r1") call.respond(AuthResponse("a2", "r2", user))
                else call.respond(HttpStatusCode.Unauthorized)
            }
            get("/api/users/me") {
                if (call.request.headers["Authorization"] == "Bearer a2") call.respond(user) else call.respond(HttpStatusCode.Unauthorized)
            }
            post("/api/chats/{id}/messages") {
                sends++
                if (failSends) return@post call.respond(HttpStatusCode.ServiceUnavailable)
                val req = call.receive<SendMessageRequest>()
                val chatId = call.parameters["id"]!!.toLong()
                val msg = MessageDto(id = 100L + messages.size, chatId = chatId, senderId = user.id, type = req.type, body = req.body, createdAt = "2026-01-01T00:00:0${messages.size}Z")
                messages += msg
                call.respond(msg)
            }
            get("/api/chats/{id}/messages") {
                call.respond(messages.filter { it.chatId == call.parameters["id"]!!.toLong() })
            }
            webSocket("/ws") {
                wsFrames.forEach { send(Frame.Text(it)) }
                awaitCancellation()
            }
        }
    }.also { it.start(wait = false) }

    val baseUrl: String = "http://127.0.0.1:" + runBlocking { server.engine.resolvedConnectors().first().port }

    override fun close() = server.stop(gracePeriodMillis = 0, timeoutMillis = 2_000)
}
