/*
 * Stands for: the backend's smaller services: E2E public keys, sticker packs and GIFs (what lies in
 * the server's data folder), the Qubi assistant's settings, asks (priced in stars; its language model
 * doesn't reach this server, so only a test gives an answer: StubServer.answerQubi) and feedback, the
 * app release (version, APK download with Range), link previews (this server's entities, else the
 * fetched page), GIF ingest, and TV, whose channel lists the store holds (the outside lists can't be
 * reached). The other outside services are in VideoRoutes, MusicRoutes and ToolRoutes.
 */
package com.wellalix.stubserver

import com.wellalix.app.BuildConfig
import com.wellalix.app.data.model.AppVersionDto
import com.wellalix.app.data.model.GifDto
import com.wellalix.app.data.model.GifIngestRequest
import com.wellalix.app.data.model.LinkPreviewDto
import com.wellalix.app.data.model.MediaUploadResponse
import com.wellalix.app.data.model.PublicKeyDto
import com.wellalix.app.data.model.QubiFeedbackRequest
import com.wellalix.app.data.model.QubiModeRequest
import com.wellalix.app.data.model.SendMessageRequest
import com.wellalix.app.data.model.StickerPackDto
import com.wellalix.app.data.model.TvCatalogResponse
import com.wellalix.app.data.model.TvChannelsResponse
import com.wellalix.app.data.model.TvCountryInfo
import com.wellalix.app.data.model.TypingEvent
import com.wellalix.app.data.model.UpsertPublicKeyRequest
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.put
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import java.io.File
import java.security.MessageDigest

/** The release the server offers; the app's own build unless one is published (StubServer.publishRelease). */
class Release(val versionCode: Int, val versionName: String, val changelog: String = "", val apk: File? = null, val forceUpdate: Boolean = false) {
    val publishedAt = now()
    val sha256 = apk?.let { f -> MessageDigest.getInstance("SHA-256").digest(f.readBytes()).joinToString("") { "%02x".format(it) } }
}

/** Per-user Qubi settings; the feature slots (Store.qubiFeatures) are switched by moderators. */
class QubiPrefs { var mode = "chat"; var imageSize = "1024"; var boost = false }

fun Store.qubiFeaturesJson() = JsonObject(qubiFeatures.mapValues { JsonPrimitive(it.value) })

private val SLUG = Regex("[a-z0-9_-]+", RegexOption.IGNORE_CASE)

/** Image files under uploads/[dir], newest last. */
private fun Store.filesIn(dir: String) = File(dataDir, "uploads/$dir").listFiles().orEmpty()
    .filter { it.isFile && it.extension.lowercase() in setOf("png", "gif", "webp") && SLUG.matches(it.nameWithoutExtension) }.sortedBy { it.name }

fun Store.qubi(userId: Long) = qubiPrefs.getOrPut(userId) { QubiPrefs() }

fun Store.qubiJson(userId: Long) = qubi(userId).let { q ->
    buildJsonObject {
        put("ok", true)
        put("features", qubiFeaturesJson())
        put("mode", q.mode); put("imageSize", q.imageSize); put("boost", q.boost)
        put("trialUntil", qubiTrialUntil?.takeIf { it.isAfter(now()) }?.toString())
    }
}

/** Stars a Qubi ask costs in each mode (server config; other modes cost as "auto"); the boost doubles it. */
val QUBI_PRICES = mapOf("fast" to 1, "auto" to 2, "smart" to 3, "study" to 3, "code" to 4, "max" to 6, "creative" to 8)
/** While a trial runs, asks up to this price are free. */
const val QUBI_TRIAL_FREE = 3

/** An ask the model has yet to answer: its chat, the stars it took and the balance left. */
class QubiAsk(val chatId: Long, val charged: Int, val balance: Int, val free: Boolean)

/**
 * [m], sent by [u] to Qubi (qubi_gpt), is an ask priced by [u]'s mode and boost. One the stars can't pay is
 * answered at once with the shortfall marker [qi:need|have(|free)]; otherwise the stars are booked, Qubi's
 * typing event tells the price and the balance left, and the ask waits for the model ([replyToQubiAsk]).
 */
fun Store.qubiAsk(c: Chat, u: User, m: Message) {
    if (c.type != "private") return
    val bot = c.members.keys.firstOrNull { it != u.id }?.let { users[it] }?.takeIf { it.dto.username == "qubi_gpt" } ?: return
    val q = qubi(u.id)
    val price = (QUBI_PRICES[q.mode] ?: QUBI_PRICES.getValue("auto")) * (if (q.boost) 2 else 1)
    val trial = qubiTrialUntil?.isAfter(now()) == true
    val free = trial && price <= QUBI_TRIAL_FREE
    val have = starsBalance(u.id)
    if (!free && have < price) {
        postMessage(c, bot, SendMessageRequest("[qi:$price|$have${if (trial) "|free" else ""}]", "text"))
        return
    }
    val after = if (free) have else ledger(u.id, -price, "qubi", refId = "${m.id}")
    qubiAsks.getOrPut(u.id) { ArrayDeque() } += QubiAsk(c.id, if (free) 0 else price, after, free)
    hub.send(u.id, "typing", TypingEvent(c.id, bot.id, true, if (q.mode == "creative") "drawing" else "thinking", if (free) 0 else price, after, free))
}

/** The model's [text] (from [model]) answers [userId]'s oldest waiting ask, marked with the model and the charge. */
fun Store.replyToQubiAsk(userId: Long, model: String, text: String): Long {
    val ask = qubiAsks[userId]?.removeFirstOrNull() ?: notFound("No ask waiting")
    val c = chats[ask.chatId] ?: notFound()
    val bot = user(c.members.keys.first { it != userId })
    hub.typing(c.id, bot.id, false, "text")
    return postMessage(c, bot, SendMessageRequest("[qm:$model]\n$text\n[qs:${ask.charged}|${ask.balance}${if (ask.free) "|free" else ""}]", "text")).id
}

/** Resolves "@username", a channel slug, or an invite/share link of this server to a preview. */
private fun Store.entityPreview(q: String, viewerId: Long): LinkPreviewDto {
    val key = q.trim().substringAfterLast('/').removePrefix("@")
    chats.values.firstOrNull { it.type != "private" && (it.slug.equals(key, true) || it.inviteToken == key) }?.let { c ->
        return LinkPreviewDto(q, c.title.orEmpty(), c.description, c.avatarUrl, c.type, c.members.size, c.slug, c.id, c.avatarUrl)
    }
    val u = userByUsername(key) ?: users.values.firstOrNull { !it.deleted && it.dto.inviteCode == key } ?: notFound("Not found")
    val d = userDto(u, viewerId)
    return LinkPreviewDto(q, d.displayName, d.bio, d.avatarUrl, "user", slug = d.username, entityId = u.id, avatarUrl = d.avatarUrl)
}

fun Route.miscRoutes(store: Store) {
    put("/api/crypto/public-key") {
        val r = call.receive<UpsertPublicKeyRequest>()
        call.respond(store.tx { if (r.publicKey.isBlank()) badRequest(); publicKeys[me(call).id] = r.publicKey; OK })
    }
    get("/api/crypto/public-key/{userId}") {
        call.respond(store.tx {
            me(call); val id = call.longParam("userId")
            PublicKeyDto(id, publicKeys[id] ?: notFound("No public key"))
        })
    }

    // Sticker packs: uploads/stickers/<pack>/<name>.png|gif, as util/CustomEmoji builds their URLs.
    get("/api/stickers/packs") {
        store.tx { me(call) }
        val packs = File(store.dataDir, "uploads/stickers").listFiles().orEmpty().filter { it.isDirectory && SLUG.matches(it.name) }.sortedBy { it.name }
        call.respond(packs.map { p ->
            val urls = store.filesIn("stickers/${p.name}").map { "/uploads/stickers/${p.name}/${it.name}" }
            StickerPackDto(p.name, p.name, urls, urls.firstOrNull())
        })
    }
    // GIFs: what was ingested or put under uploads/gifs, matched by file name.
    suspend fun gifs(call: io.ktor.server.application.ApplicationCall, q: String?) {
        store.tx { me(call) }
        val limit = call.request.queryParameters["limit"]?.toIntOrNull() ?: 24
        call.respond(store.filesIn("gifs").filter { q == null || it.name.contains(q.trim(), true) }.reversed().take(limit)
            .map { GifDto(it.nameWithoutExtension, "/uploads/gifs/${it.name}", "/uploads/gifs/${it.name}") })
    }
    get("/api/gifs/search") { gifs(call, call.request.queryParameters["q"].orEmpty()) }
    get("/api/gifs/trending") { gifs(call, null) }
    // A file of this server's uploads stays where it is; any other address is fetched and stored under uploads/gifs.
    post("/api/gifs/ingest") {
        val r = call.receive<GifIngestRequest>()
        store.tx { me(call) }
        val path = r.url.removePrefix(store.publicBase).substringBefore('?')
        if (!path.startsWith("/uploads/")) {
            val res = fetchOutside(r.url)
            val ext = res.headers().firstValue("Content-Type").orElse("").substringAfter('/', "").substringBefore(';').filter { it.isLetterOrDigit() }.take(8)
            val name = "gifs/${randomToken(12)}.${ext.ifEmpty { "gif" }.lowercase()}"
            File(store.dataDir, "uploads/$name").apply { parentFile.mkdirs(); writeBytes(res.body()) }
            return@post call.respond(MediaUploadResponse("/uploads/$name"))
        }
        val root = File(store.dataDir, "uploads").canonicalFile
        val src = File(root, path.removePrefix("/uploads/")).canonicalFile
        if (!src.path.startsWith(root.path + File.separator) || !src.isFile) notFound()
        call.respond(MediaUploadResponse(path))
    }

    get("/api/qubi/features") { call.respond(store.tx { qubiJson(me(call).id) }) }
    post("/api/qubi/mode") {
        val r = call.receive<QubiModeRequest>()
        call.respond(store.tx {
            val u = me(call); val q = qubi(u.id)
            if (r.mode.isNotBlank()) { if (qubiFeatures[if (r.mode == "image" || r.mode == "creative") "images" else r.mode] == false) forbidden("This mode is turned off"); q.mode = r.mode }
            if (r.imageSize.isNotBlank()) q.imageSize = r.imageSize
            if (r.boost.isNotBlank()) q.boost = r.boost == "true"
            qubiJson(u.id)
        })
    }
    post("/api/qubi/feedback") {
        val r = call.receive<QubiFeedbackRequest>()
        call.respond(store.tx {
            val u = me(call)
            if (r.vote !in setOf("up", "down", "like", "dislike")) badRequest("Invalid vote")
            val m = messages[r.messageId]?.takeIf { visible(it, u.id) } ?: notFound("Message not found")
            qubiVotes["${u.id}:${m.id}"] = r.vote
            buildJsonObject { put("ok", true) }
        })
    }

    get("/api/app/version") {
        call.respond(store.tx {
            val r = release
            AppVersionDto(r.versionCode, r.versionName, r.changelog, r.apk?.let { "/api/app/download" }, null, r.forceUpdate,
                r.publishedAt.toString(), r.apk?.length(), r.sha256)
        })
    }
    get("/api/app/download") {
        val apk = store.tx { release.apk } ?: notFound("No APK is published")
        call.respondRanged(apk, ContentType.parse("application/vnd.android.package-archive"))
    }
    // Release tooling: the updates bot's canary and draft cards; the team (moderators) decides.
    for (kind in listOf("apk", "pwa")) post("/api/$kind/canary/{id}/{op}") {
        call.respond(store.tx {
            releaseTeam(call)
            val c = canaries[call.parameters["id"]]?.takeIf { it.kind == kind } ?: notFound("Canary not found")
            val op = call.parameters["op"]
            if (op != "approve" && op != "reject") notFound()
            if (c.status != "pending") fail(HttpStatusCode.Conflict, "Canary is already ${c.status}")
            c.status = if (op == "approve") "approved" else "rejected"
            // an approved APK becomes the release the app is offered
            if (op == "approve" && c.apk != null) release = Release(c.versionCode, c.versionName, c.changelog, c.apk)
            refreshCards(c.messageIds, canaryCard(c))
            buildJsonObject { put("ok", true); put("id", c.id); put("status", c.status) }
        })
    }
    get("/api/apk/canary/{id}/download") {
        val apk = store.tx { canaries[call.parameters["id"]]?.apk } ?: notFound("No APK for this canary")
        call.respondRanged(apk, ContentType.parse("application/vnd.android.package-archive"))
    }
    get("/api/apk/draft") {
        call.respond(store.tx { releaseTeam(call); (apkDraft ?: notFound("No APK draft")).json() })
    }
    post("/api/apk/draft/{op}") {
        call.respond(store.tx {
            releaseTeam(call)
            val d = apkDraft ?: notFound("No APK draft")
            when (call.parameters["op"]) {
                "build" -> { if (d.status == "building") fail(HttpStatusCode.Conflict, "The draft is already building"); d.status = "building" }
                "clear" -> { d.status = "cleared"; d.changelog = ""; apkDraft = null }
                else -> notFound()
            }
            refreshCards(d.messageIds, d.card())
            d.json()
        })
    }

    // Crash reports (no auth): kept in memory and appended to the data folder's crash-reports.log.
    post("/api/crash-report") {
        val b = runCatching { call.receive<JsonObject>() }.getOrNull() ?: badRequest()
        store.tx { crashReports += b }
        File(store.dataDir, "crash-reports.log").appendText(b.toString() + "\n")
        call.respond(OK)
    }
    // Static app files (gift pictures, onboarding, cosmetics, the games catalogue): served from
    // <data dir>/app when present; the app falls back to its own drawings when they are not.
    get("/app/{path...}") {
        val root = File(store.dataDir, "app").canonicalFile
        val file = File(root, call.parameters.getAll("path").orEmpty().joinToString("/")).canonicalFile
        if (file.path.startsWith(root.path + File.separator) && file.isFile) return@get call.respondRanged(file)
        if (call.parameters.getAll("path")?.joinToString("/") == "data/playgama-catalog.json") return@get call.respond(buildJsonObject { put("games", JsonArray(emptyList())) })
        notFound()
    }
    filmRoutes(store)

    // ── outside services ──
    // TV: the channels the store holds, by country; group and q filter them.
    get("/api/tv/catalog") {
        call.respond(store.tx {
            me(call)
            TvCatalogResponse(countries = tvChannels.map { (id, list) -> TvCountryInfo(id, id.uppercase(), channelCount = list.size) },
                totalChannels = tvChannels.values.sumOf { it.size })
        })
    }
    get("/api/tv/channels") {
        val q = call.request.queryParameters
        val country = q["country"] ?: "ru"
        call.respond(store.tx {
            me(call)
            val all = tvChannels[country].orEmpty()
            val text = q["q"]?.trim().orEmpty()
            val list = all.filter { (q["group"] == null || it.group == q["group"]) && it.title.contains(text, ignoreCase = true) }
            TvChannelsResponse(country, list, all.map { it.group }.distinct(), total = list.size)
        })
    }
    // A link of this server to a profile or channel previews that; any other page is fetched and read.
    get("/api/link-preview") {
        val url = call.request.queryParameters["url"] ?: badRequest()
        val entity = store.tx { val u = me(call); if (url.startsWith("$publicBase/")) runCatching { entityPreview(url, u.id) }.getOrNull() else null }
        call.respond(entity ?: fetchPreview(url))
    }
    get("/api/entity-preview") {
        call.respond(store.tx { entityPreview(call.request.queryParameters["q"] ?: badRequest(), me(call).id) })
    }
}

/** A test build from the updates bot: an APK (approval publishes it as the release) or a PWA shell. */
class Canary(val id: String, val kind: String, val versionCode: Int, val versionName: String, val changelog: String, val apk: File?) {
    var status = "pending"
    val messageIds = mutableListOf<Long>()
}

/** The next APK's draft: its changelog until the team builds or clears it. */
class ApkDraft(val versionCode: Int, val versionName: String, var changelog: String) {
    var status = "idle"
    val messageIds = mutableListOf<Long>()
    /** The bot's card, in the tagged form the app's draft card reads. */
    fun card() = "📦 Черновик APK $versionName\n#apk_draft status=$status versionName=$versionName versionCode=$versionCode\n$changelog".trimEnd()
    fun json() = buildJsonObject { put("versionCode", versionCode); put("versionName", versionName); put("status", status); put("changelog", changelog) }
}

/** The bot's JSON card of a canary (kind apk_canary / pwa_canary). */
fun canaryCard(c: Canary): String = buildJsonObject {
    put("kind", "${c.kind}_canary"); put("id", c.id); put("changelog", c.changelog); put("status", c.status)
    if (c.kind == "apk") {
        put("versionName", c.versionName); put("versionCode", c.versionCode)
        if (c.apk != null) put("apkUrl", "/api/apk/canary/${c.id}/download")
    } else put("shellVersion", c.versionName)
}.toString()

/** Release decisions belong to the team (moderators). */
private fun Store.releaseTeam(call: io.ktor.server.application.ApplicationCall): User =
    me(call).also { if (!it.dto.isSupportOperator) forbidden("Only the release team can do this") }

/** Rewrites the bot's cards with [body] and tells their chats. */
private fun Store.refreshCards(ids: List<Long>, body: String) = ids.mapNotNull { messages[it] }.forEach { m ->
    m.body = body
    pushMessage(m, "message_edited")
}

/** The updates bot posts [body] ([type]) to [userId]; the message's id comes back. */
fun Store.postFromUpdatesBot(userId: Long, type: String, body: String): Long {
    val bot = userByUsername("qchat_updates") ?: notFound("No updates bot")
    return postMessage(privateChat(bot, user(userId)), bot, com.wellalix.app.data.model.SendMessageRequest(body, type)).id
}
