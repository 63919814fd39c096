/*
 * Stands for: the backend's stars ledger, gift shop and the QPay wallet (a separate service in the
 * real product, served here in the same process under its own paths /api/qpay/...: SSO ticket
 * exchange, dashboard, checks). Money from outside (the Kassly checkout page) is never received
 * here: an invoice stays unpaid unless a test marks it paid (StubServer.markPaid).
 */
package com.wellalix.stubserver

import com.wellalix.app.data.model.GiftCatalogItemDto
import com.wellalix.app.data.model.GiftPinnedBatchRequest
import com.wellalix.app.data.model.GiftPinnedBatchResponse
import com.wellalix.app.data.model.GiftProfileShowcaseDto
import com.wellalix.app.data.model.GiftSenderDto
import com.wellalix.app.data.model.PinGiftRequest
import com.wellalix.app.data.model.QpaySsoTicketResponse
import com.wellalix.app.data.model.QpayStatusSyncRequest
import com.wellalix.app.data.model.SendGiftRequest
import com.wellalix.app.data.model.SendGiftResponse
import com.wellalix.app.data.model.SendMessageRequest
import com.wellalix.app.data.model.StarsGiftRequest
import com.wellalix.app.data.model.StarsKasslyCompleteRequest
import com.wellalix.app.data.model.StarsKasslyPurchaseDto
import com.wellalix.app.data.model.StarsKasslyPurchaseRequest
import com.wellalix.app.data.model.StarsLedgerItemDto
import com.wellalix.app.data.model.StarsLedgerResponse
import com.wellalix.app.data.model.StarsMeDto
import com.wellalix.app.data.model.StarsPackDto
import com.wellalix.app.data.model.StarsPayMethodInfoDto
import com.wellalix.app.data.model.StarsPayMethodsDto
import com.wellalix.app.data.model.StarsPurchaseCustomRequest
import com.wellalix.app.data.model.StarsPurchaseDto
import com.wellalix.app.data.model.StarsPurchaseRequest
import com.wellalix.app.data.model.UserGiftDto
import com.wellalix.app.data.model.UserGiftsResponse
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.response.respondText
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.put
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import java.time.Instant

const val RUB_PER_USDT = 95.0
/** Stars an inviter gets per claimed invite (StarsMeDto.inviteReward). */
const val INVITE_REWARD = 100
val PACKS = listOf(StarsPackDto("s100", 100, 1.0, 95, "100 ★"), StarsPackDto("s500", 500, 4.5, 428, "500 ★", badge = "-10%"))
/** The gift shop; "comet" is a limited edition. */
val GIFTS = listOf(
    GiftCatalogItemDto("rose", "Роза", "🌹"),
    GiftCatalogItemDto("cake", "Торт", "🎂", free = false, starsCost = 25),
    GiftCatalogItemDto("comet", "Комета", "☄️", free = false, starsCost = 100, editionMax = 10),
)

/** One user's money: the stars ledger and the QPay balance in USDT. */
class Wallet {
    val ledger = mutableListOf<StarsLedgerItemDto>()
    var usdt = 0.0
    val clientKeys = hashMapOf<String, StarsPurchaseDto>()
}

class Gift(val id: Long, val toUserId: Long, val fromUserId: Long, val item: GiftCatalogItemDto, val anonymous: Boolean, val note: String) {
    val createdAt: Instant = now()
    var pinned = false
    var chatId: Long? = null
    var messageId: Long? = null
}

class Purchase(val invoiceId: String, val userId: Long, val stars: Int, val rub: Int) {
    var paid = false
    var credited = false
}

class QpayCheck(val code: String, val creatorId: Long, val usdt: Double, val currency: String, val comment: String, ttlHours: Long) {
    var status = "active"
    var activatedBy: Long? = null
    val expiresAt: Instant = now().plusSeconds(ttlHours * 3600)
}

/** The check, after returning the money of one that ran out unclaimed to its creator. */
private fun Store.check(code: String?): QpayCheck? = qpayChecks[code]?.also {
    if (it.status == "active" && it.expiresAt.isBefore(now())) { it.status = "expired"; wallet(it.creatorId).usdt += it.usdt }
}

fun Store.wallet(userId: Long) = wallets.getOrPut(userId) { Wallet() }
fun Store.starsBalance(userId: Long) = wallet(userId).ledger.sumOf { it.delta }

/** Books [delta] stars to [userId]; a debit past zero is refused. */
fun Store.ledger(userId: Long, delta: Int, reason: String, meta: String? = null, refId: String? = null): Int {
    val after = starsBalance(userId) + delta
    if (after < 0) fail(HttpStatusCode.PaymentRequired, "Not enough stars")
    wallet(userId).ledger += StarsLedgerItemDto(nextId(), delta, after, reason, refId = refId, meta = meta, createdAt = now().toString())
    return after
}

private fun Store.issued(key: String) = gifts.values.count { it.item.key == key }
private fun Store.catalogItem(g: GiftCatalogItemDto) =
    if (g.editionMax > 0) g.copy(issued = issued(g.key), remaining = g.editionMax - issued(g.key)) else g

private fun Store.giftDto(g: Gift, viewerId: Long): UserGiftDto {
    val showSender = !g.anonymous || viewerId == g.fromUserId
    return UserGiftDto(g.id, g.item.key, g.item.title, g.item.emoji, g.item.accent, g.anonymous, g.note, g.pinned, g.createdAt.toString(),
        users[g.fromUserId]?.takeIf { showSender }?.let { GiftSenderDto(it.id, it.dto.displayName, it.dto.avatarUrl) },
        g.chatId.takeIf { viewerId == g.toUserId || viewerId == g.fromUserId }, g.messageId, g.item.animUrl)
}

private fun Store.giftsOf(owner: User, viewerId: Long): UserGiftsResponse {
    val list = gifts.values.filter { it.toUserId == owner.id }.reversed()
    val visible = if (allows(owner.dto.whoSeesGifts, owner, viewerId)) list else emptyList()
    return UserGiftsResponse(visible.map { giftDto(it, viewerId) }, list.firstOrNull { it.pinned }?.item?.key, visible.size)
}

private fun Store.starsMe(u: User): StarsMeDto {
    val l = wallet(u.id).ledger
    return StarsMeDto(balance = starsBalance(u.id), lifetimeEarned = l.filter { it.delta > 0 }.sumOf { it.delta },
        lifetimeSpent = -l.filter { it.delta < 0 }.sumOf { it.delta }, packs = PACKS, inviteReward = INVITE_REWARD, rubPerUsdt = RUB_PER_USDT)
}

/** Buys [stars] for [usdt] from the user's QPay balance (idempotent on clientKey). */
private fun Store.buyWithQpay(u: User, stars: Int, usdt: Double, packId: String, clientKey: String?): StarsPurchaseDto {
    val w = wallet(u.id)
    clientKey?.let { k -> w.clientKeys[k]?.let { return it.copy(idempotent = true) } }
    val rub = (usdt * RUB_PER_USDT).toInt()
    if (w.usdt + 1e-9 < usdt) return StarsPurchaseDto(false, stars, usdt, rub, packId, balance = starsBalance(u.id), qpayBalance = w.usdt,
        needUsdt = usdt - w.usdt, needTopUp = true, message = "Not enough QPay balance")
    w.usdt -= usdt
    val bal = ledger(u.id, stars, "purchase", packId)
    return StarsPurchaseDto(true, stars, usdt, rub, packId, "$stars ★", bal, w.usdt).also { r -> clientKey?.let { w.clientKeys[it] = r } }
}

/** The QPay wallet's bearer token (from the SSO exchange) or 401 in the wallet's own error form. */
private suspend fun Store.walletUser(call: ApplicationCall): Long? {
    val t = call.request.headers["Authorization"]?.removePrefix("Bearer ")?.trim()
    val id = tx { t?.let { qpayTokens[it] } }
    if (id == null) call.respond(HttpStatusCode.Unauthorized, buildJsonObject { put("detail", "Not authenticated") })
    return id
}

private fun QpayCheck.json() = buildJsonObject {
    put("code", code); put("status", status); put("amount_usdt", usdt)
    if (currency == "rub") put("amount_rub_display", usdt * RUB_PER_USDT)
    put("comment", comment)
}

private suspend fun ApplicationCall.walletError(status: HttpStatusCode, detail: String) = respond(status, buildJsonObject { put("detail", detail) })

fun Route.starsRoutes(store: Store) {
    get("/api/gifts/catalog") { call.respond(store.tx { me(call); GIFTS.map { catalogItem(it) } }) }
    post("/api/gifts/send") {
        val r = call.receive<SendGiftRequest>()
        call.respond(store.tx {
            val u = me(call); val to = user(r.toUserId)
            if (to.id == u.id) badRequest("Cannot gift yourself")
            val item = GIFTS.firstOrNull { it.key == r.giftKey } ?: notFound("Gift not found")
            if (item.editionMax > 0 && issued(item.key) >= item.editionMax) fail(HttpStatusCode.Conflict, "Sold out")
            if (!item.free) ledger(u.id, -item.starsCost, "gift", item.key)
            val g = Gift(nextId(), to.id, u.id, item, r.anonymous, r.note.orEmpty()).also { gifts[it.id] = it }
            val c = privateChat(u, to)
            val body = buildJsonObject { put("giftKey", item.key); put("title", item.title); put("emoji", item.emoji); put("anonymous", r.anonymous) }
            val m = postMessage(c, u, SendMessageRequest(body.toString(), "gift"))
            g.chatId = c.id; g.messageId = m.id
            SendGiftResponse(giftDto(g, u.id), messageDto(m, u.id), c.id)
        })
    }
    get("/api/gifts/me") { call.respond(store.tx { val u = me(call); giftsOf(u, u.id) }) }
    get("/api/gifts/users/{userId}") { call.respond(store.tx { giftsOf(user(call.longParam("userId")), me(call).id) }) }
    get("/api/gifts/users/{userId}/showcase") {
        call.respond(store.tx {
            val owner = user(call.longParam("userId")); val v = me(call).id
            val can = allows(owner.dto.whoSeesGifts, owner, v) && (owner.dto.giftsOnProfile || owner.id == v)
            val g = giftsOf(owner, v)
            if (can) GiftProfileShowcaseDto(true, g.gifts, g.pinnedGiftKey, g.count) else GiftProfileShowcaseDto(false)
        })
    }
    put("/api/gifts/pin") {
        val r = call.receive<PinGiftRequest>()
        call.respond(store.tx {
            val u = me(call)
            if (r.giftId != null && gifts[r.giftId]?.toUserId != u.id) notFound("Gift not found")
            gifts.values.filter { it.toUserId == u.id }.forEach { it.pinned = it.id == r.giftId }
            giftsOf(u, u.id)
        })
    }
    post("/api/gifts/pinned/batch") {
        val r = call.receive<GiftPinnedBatchRequest>()
        call.respond(store.tx {
            val v = me(call).id
            GiftPinnedBatchResponse(r.userIds.distinct().mapNotNull { id ->
                val owner = users[id] ?: return@mapNotNull null
                gifts.values.firstOrNull { it.toUserId == id && it.pinned }?.takeIf { allows(owner.dto.whoSeesGifts, owner, v) }?.let { "$id" to it.item.key }
            }.toMap())
        })
    }

    get("/api/stars/me") { call.respond(store.tx { starsMe(me(call)) }) }
    get("/api/stars/ledger") {
        val limit = call.request.queryParameters["limit"]?.toIntOrNull() ?: 50
        call.respond(store.tx { StarsLedgerResponse(wallet(me(call).id).ledger.reversed().take(limit)) })
    }
    get("/api/stars/pay-methods") {
        store.tx { me(call) }
        call.respond(StarsPayMethodsDto(true, StarsPayMethodInfoDto("qpay", "QPay", true, feePct = 0.0),
            StarsPayMethodInfoDto("kassly", "Kassly", false, hint = "Card payments are not configured"), rubPerUsdt = RUB_PER_USDT))
    }
    post("/api/stars/purchase") {
        val r = call.receive<StarsPurchaseRequest>()
        call.respond(store.tx {
            val p = PACKS.firstOrNull { it.id == r.packId } ?: badRequest("Unknown pack")
            buyWithQpay(me(call), p.stars, p.usdt, p.id, r.clientKey)
        })
    }
    post("/api/stars/purchase-custom") {
        val r = call.receive<StarsPurchaseCustomRequest>()
        call.respond(store.tx {
            if (r.stars !in 10..100_000) badRequest("Invalid amount")
            buyWithQpay(me(call), r.stars, r.stars / 100.0, "custom", r.clientKey)
        })
    }
    post("/api/stars/gift") {
        val r = call.receive<StarsGiftRequest>()
        call.respond(store.tx {
            val u = me(call); val to = user(r.toUserId); val w = wallet(u.id)
            r.clientKey?.takeIf { it.isNotBlank() }?.let { k -> w.clientKeys[k]?.let { return@tx it.copy(idempotent = true) } }
            if (to.id == u.id || r.amount <= 0) badRequest()
            val bal = ledger(u.id, -r.amount, "gift_sent", to.dto.displayName, "${to.id}")
            ledger(to.id, r.amount, "gift_received", u.dto.displayName, "${u.id}")
            val body = buildJsonObject {
                put("kind", "gift"); put("amount", r.amount); put("fromUserId", u.id); put("toUserId", to.id)
                put("fromName", u.dto.displayName); put("toName", to.dto.displayName); put("title", "${r.amount} ★"); put("subtitle", "")
            }
            postMessage(privateChat(u, to), u, SendMessageRequest(body.toString(), "stars_gift"))
            StarsPurchaseDto(true, r.amount, balance = bal).also { d -> r.clientKey?.takeIf { it.isNotBlank() }?.let { w.clientKeys[it] = d } }
        })
    }
    // The checkout page is outside; the invoice waits unpaid (a test may mark it paid).
    post("/api/stars/purchase-kassly") {
        val r = call.receive<StarsKasslyPurchaseRequest>()
        call.respond(store.tx {
            val u = me(call)
            val stars = r.stars ?: PACKS.firstOrNull { it.id == r.packId }?.stars ?: badRequest("Unknown pack")
            val rub = (stars * RUB_PER_USDT / 100).toInt(); val fee = (rub * 0.11).toInt()
            val p = Purchase(randomToken(9), u.id, stars, rub + fee).also { purchases[it.invoiceId] = it }
            StarsKasslyPurchaseDto(true, "kassly", p.invoiceId, "$publicBase/pay/${p.invoiceId}", "$publicBase/pay/${p.invoiceId}",
                p.rub, rub, fee, stars = stars, balance = starsBalance(u.id))
        })
    }
    // The checkout page's stand-in: no card can be charged here, so it only says so.
    get("/pay/{invoiceId}") {
        val p = store.tx { purchases[call.parameters["invoiceId"]] } ?: notFound("Invoice not found")
        call.respondText("<html><body><p>Card payment is not available on this server: invoice ${p.invoiceId} " +
            "(${p.stars} stars, ${p.rub} RUB) stays unpaid.</p></body></html>", ContentType.Text.Html)
    }
    post("/api/stars/kassly/complete") {
        val r = call.receive<StarsKasslyCompleteRequest>()
        call.respond(store.tx {
            val u = me(call)
            val p = purchases[r.invoiceId]?.takeIf { it.userId == u.id } ?: notFound("Invoice not found")
            if (!p.paid) return@tx StarsKasslyPurchaseDto(false, "kassly", p.invoiceId, amountRub = p.rub, stars = p.stars,
                message = "Payment not received", balance = starsBalance(u.id))
            val already = p.credited
            if (!already) { ledger(u.id, p.stars, "purchase", "kassly", p.invoiceId); p.credited = true }
            StarsKasslyPurchaseDto(true, "kassly", p.invoiceId, amountRub = p.rub, stars = p.stars, alreadyPaid = already, credited = true,
                balance = starsBalance(u.id))
        })
    }

    // A qpay card's status follows its check in the wallet: "claimed" once activated, "cancelled" once cancelled.
    post("/api/chats/{chatId}/messages/{messageId}/qpay-status") {
        val r = call.receive<QpayStatusSyncRequest>()
        call.respond(store.tx {
            val u = me(call); val c = chatOf(call.longParam("chatId"), u.id); val m = messageOf(c, call.longParam("messageId"), u.id)
            if (m.type != "qpay") badRequest("Not a QPay message")
            val body = runCatching { wireJson.parseToJsonElement(m.body) as JsonObject }.getOrNull() ?: badRequest("Not a QPay message")
            val code = r.code ?: body["code"]?.jsonPrimitive?.contentOrNull
            val check = check(code) ?: notFound("Check not found")
            val want = mapOf("claimed" to "activated", "cancelled" to "cancelled", "active" to "active")[r.status] ?: badRequest("Invalid status")
            if (check.status != want) fail(HttpStatusCode.Conflict, "Check is ${check.status}")
            m.body = JsonObject(body + ("status" to JsonPrimitive(r.status)) + ("code" to JsonPrimitive(code))).toString()
            m.editedAt = now()
            pushMessage(m, "message_edited")
            messageDto(m, u.id)
        })
    }
    post("/api/qpay/sso-ticket") {
        call.respond(store.tx {
            val u = me(call); val t = randomToken()
            qpayTickets[t] = u.id to now().plusSeconds(90)
            QpaySsoTicketResponse(t, 90, u.id, "$publicBase/qpay/")
        })
    }
    // ── the wallet service's own routes ──
    post("/api/qpay/app/auth/qchat") {
        val ticket = call.receive<JsonObject>()["ticket"]?.jsonPrimitive?.contentOrNull
        val token = store.tx {
            val (uid, exp) = ticket?.let { qpayTickets.remove(it) } ?: return@tx null
            if (exp.isBefore(now())) null else randomToken().also { qpayTokens[it] = uid }
        } ?: return@post call.walletError(HttpStatusCode.Unauthorized, "Invalid or expired ticket")
        call.respond(buildJsonObject { put("access_token", token); put("token_type", "bearer") })
    }
    get("/api/qpay/dashboard") {
        val uid = store.walletUser(call) ?: return@get
        val usdt = store.tx { wallet(uid).usdt }
        call.respond(buildJsonObject {
            put("balance_usdt", usdt); put("rate_usdt_rub", RUB_PER_USDT); put("balance_rub", usdt * RUB_PER_USDT)
            put("ts", System.currentTimeMillis())
        })
    }
    post("/api/qpay/checks/create") {
        val uid = store.walletUser(call) ?: return@post
        val b = call.receive<JsonObject>()
        val amount = b["amount_usdt"]?.jsonPrimitive?.doubleOrNull ?: 0.0
        val currency = b["amount_currency"]?.jsonPrimitive?.contentOrNull ?: "usdt"
        val usdt = if (currency == "rub") amount / RUB_PER_USDT else amount
        val comment = b["comment"]?.jsonPrimitive?.contentOrNull.orEmpty().take(200)
        val ttl = (b["ttl_hours"]?.jsonPrimitive?.intOrNull ?: 72).coerceIn(1, 720).toLong()
        if (amount <= 0 || (b["max_activations"]?.jsonPrimitive?.intOrNull ?: 1) < 1) return@post call.walletError(HttpStatusCode.UnprocessableEntity, "Invalid amount")
        val check = store.tx {
            val w = wallet(uid)
            if (w.usdt + 1e-9 < usdt) null
            else { w.usdt -= usdt; QpayCheck(randomToken(8), uid, usdt, currency, comment, ttl).also { qpayChecks[it.code] = it } }
        } ?: return@post call.walletError(HttpStatusCode.BadRequest, "Insufficient balance")
        call.respond(buildJsonObject { put("ok", true); put("check", check.json()) })
    }
    post("/api/qpay/checks/{code}/{op}") {
        val uid = store.walletUser(call) ?: return@post
        val op = call.parameters["op"]
        val result = store.tx {
            val c = check(call.parameters["code"]) ?: return@tx HttpStatusCode.NotFound to "Check not found"
            if (c.status != "active") return@tx HttpStatusCode.Conflict to "Check is ${c.status}"
            when (op) {
                "activate" -> if (c.creatorId == uid) return@tx HttpStatusCode.BadRequest to "Cannot activate your own check"
                    else { c.status = "activated"; c.activatedBy = uid; wallet(uid).usdt += c.usdt }
                "cancel" -> if (c.creatorId != uid) return@tx HttpStatusCode.Forbidden to "Forbidden"
                    else { c.status = "cancelled"; wallet(uid).usdt += c.usdt }
                else -> return@tx HttpStatusCode.NotFound to "Not found"
            }
            c
        }
        if (result is QpayCheck) call.respond(buildJsonObject { put("ok", true); put("amount_usdt", result.usdt); put("check", result.json()) })
        else { val (s, d) = result as Pair<*, *>; call.walletError(s as HttpStatusCode, d as String) }
    }
}
