/*
 * Stands for: the app's own backend (REST under /api, the WebSocket at /ws, media under /uploads),
 * which can't be had here. A small working replacement: Ktor (CIO) on 127.0.0.1, state in memory,
 * uploads in a data folder, the app's DTOs from data/model on the wire. Mail is not sent: codes go
 * to the data folder's mail-outbox.log (see MailOutbox).
 */
package com.wellalix.stubserver

import com.wellalix.app.data.model.ErrorResponse
import com.wellalix.app.data.model.SimpleOkResponse
import io.ktor.http.HttpStatusCode
import io.ktor.serialization.kotlinx.json.json
import io.ktor.server.application.Application
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.ApplicationCallPipeline
import io.ktor.server.application.call
import io.ktor.server.application.install
import io.ktor.server.cio.CIO
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer
import io.ktor.server.plugins.BadRequestException
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation
import io.ktor.server.request.path
import io.ktor.server.response.respond
import io.ktor.server.routing.routing
import io.ktor.server.websocket.WebSockets
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import java.io.File
import java.nio.file.Files

/** The wire format: unknown keys ignored, nulls left out, defaults written. */
val wireJson = Json { ignoreUnknownKeys = true; explicitNulls = false; encodeDefaults = true; coerceInputValues = true }

val OK = mapOf("ok" to true)
val SIMPLE_OK = SimpleOkResponse(ok = true)

fun Application.stubModule(store: Store) {
    install(ContentNegotiation) { json(wireJson) }
    install(WebSockets)
    intercept(ApplicationCallPipeline.Plugins) {
        try {
            if (call.request.path() == "/ws" && store.tx { sessionFor(call) } == null) {
                call.respond(HttpStatusCode.Unauthorized, ErrorResponse("Unauthorized"))
                return@intercept finish()
            }
            proceed()
        } catch (e: ApiError) {
            call.respond(e.status, ErrorResponse(e.message))
        } catch (e: BadRequestException) {
            call.respond(HttpStatusCode.BadRequest, ErrorResponse("Bad Request"))
        }
    }
    routing {
        authRoutes(store)
        userRoutes(store)
        chatRoutes(store)
        messageRoutes(store)
        mediaRoutes(store)
        statusRoutes(store)
        profileRoutes(store)
        starsRoutes(store)
        callRoutes(store)
        durakRoutes(store)
        miscRoutes(store)
        videoRoutes(store)
        musicRoutes(store)
        toolRoutes(store)
        modRoutes(store)
        store.hub.route(this)
    }
    // Scheduled messages are delivered when due; unanswered rings become missed calls.
    launch {
        while (true) {
            delay(500)
            store.tx { deliverDue(); expireCalls() }
        }
    }
}

/** The server in this process; [start] with port 0 picks a free port. */
class StubServer private constructor(private val server: EmbeddedServer<*, *>, val port: Int, val store: Store) : AutoCloseable {
    val baseUrl: String get() = "http://127.0.0.1:$port"

    /** The code last mailed to [email] (the mail service's stand-in). */
    fun lastMailedCode(email: String): String? = store.outbox.lastCode(email)

    /** Marks a checkout invoice paid: only a test does this, as no payment service reaches this server. */
    fun markPaid(invoiceId: String) = store.tx { purchases[invoiceId]?.paid = true }

    /** Qubi's model answers [userId]'s oldest waiting ask (no model reaches this server: only a test does this); the answer's id comes back. */
    fun answerQubi(userId: Long, model: String, text: String): Long = store.tx { replyToQubiAsk(userId, model, text) }

    /** Stub-only: makes [userId] a moderator (UserDto.isSupportOperator), as an operator account is set up by hand. */
    fun makeModerator(userId: Long) = store.tx { user(userId).let { it.dto = it.dto.copy(isSupportOperator = true) } }

    /** Publishes a release that the app is offered (an APK served at /api/app/download when [apk] is given). */
    fun publishRelease(versionCode: Int, versionName: String, changelog: String = "", apk: ByteArray? = null, forceUpdate: Boolean = false) {
        val file = apk?.let { File(store.dataDir, "releases/app-$versionCode.apk").apply { parentFile.mkdirs(); writeBytes(it) } }
        store.tx { release = Release(versionCode, versionName, changelog, file, forceUpdate) }
    }

    /** The updates bot offers a test build ([kind] "apk" with its [apk] file, or "pwa") to [toUserId]; its id comes back. */
    fun publishCanary(kind: String, versionCode: Int, versionName: String, changelog: String, toUserId: Long, apk: ByteArray? = null): String = store.tx {
        val id = "${kind}-${nextId()}"
        val file = apk?.let { File(dataDir, "releases/canary-$id.apk").apply { parentFile.mkdirs(); writeBytes(it) } }
        val c = Canary(id, kind, versionCode, versionName, changelog, file).also { canaries[id] = it }
        c.messageIds += postFromUpdatesBot(toUserId, "${kind}_canary", canaryCard(c))
        id
    }

    /** The updates bot shows the next APK's draft to [toUserId]. */
    fun publishApkDraft(versionCode: Int, versionName: String, changelog: String, toUserId: Long) = store.tx {
        val d = ApkDraft(versionCode, versionName, changelog).also { apkDraft = it }
        d.messageIds += postFromUpdatesBot(toUserId, "apk_draft", d.card())
    }

    fun stop() = server.stop(gracePeriodMillis = 0, timeoutMillis = 2_000)
    override fun close() = stop()

    companion object {
        /** [moderatorEmails]: stub-only, accounts registered with these emails are moderators. */
        fun start(port: Int = 0, dataDir: File? = null, accessTtlSeconds: Long = 3600, publicBase: String? = null,
                  moderatorEmails: Set<String> = emptySet()): StubServer {
            val dir = dataDir ?: Files.createTempDirectory("stub-server").toFile()
            dir.mkdirs()
            val store = Store(dir, accessTtlSeconds)
            store.hub = Hub(store)
            store.moderatorEmails = moderatorEmails.map { it.trim().lowercase() }.toSet()
            seed(store)
            val server = embeddedServer(CIO, port = port, host = "127.0.0.1") { stubModule(store) }
            server.start(wait = false)
            val real = runBlocking { server.engine.resolvedConnectors().first().port }
            store.publicBase = publicBase?.trimEnd('/') ?: "http://127.0.0.1:$real"
            return StubServer(server, real, store)
        }

        /** Official accounts that the app recognises by username; they have no password. */
        private fun seed(store: Store) = store.tx {
            for ((name, title) in listOf("qchat_help" to "Поддержка", "qchat_updates" to "Обновления")) {
                val u = newUser("$name@localhost", null, title, name)
                u.dto = u.dto.copy(isOfficial = true, isSupportOperator = name == "qchat_help")
            }
        }
    }
}

/**
 * Starts the server beside the app: `main <port> <data dir> [share-link base]`; port 0 picks a free one.
 * Stub-only: `-Dstub.moderators=a@x.example,b@y.example` makes the accounts registered with those emails moderators.
 */
fun main(args: Array<String>) {
    val port = args.getOrNull(0)?.toIntOrNull() ?: 8080
    val dir = File(args.getOrNull(1) ?: "stub-data")
    val mods = System.getProperty("stub.moderators").orEmpty().split(',').filter { it.isNotBlank() }.toSet()
    val s = StubServer.start(port, dir, publicBase = args.getOrNull(2), moderatorEmails = mods)
    println("Stub server on ${s.baseUrl} (data: ${dir.absolutePath}, mail codes: ${s.store.outbox.file.absolutePath})")
    Runtime.getRuntime().addShutdownHook(Thread { s.stop() })
    Thread.currentThread().join()
}

fun ApplicationCall.longParam(name: String): Long = parameters[name]?.toLongOrNull() ?: badRequest()
