/*
 * Stands for: the backend's card-game service: two-player "podkidnoy durak" with a 36-card deck.
 * Invite (a "game" message in the chat), join/accept/start/decline, moves (attack, defend, take,
 * done) checked against the rules, and each player's own view pushed as `durak_state`.
 */
package com.wellalix.stubserver

import com.wellalix.app.data.model.DurakActionRequest
import com.wellalix.app.data.model.DurakInviteRequest
import com.wellalix.app.data.model.DurakInviteResponse
import com.wellalix.app.data.model.SendMessageRequest
import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

private val RANKS = listOf("6", "7", "8", "9", "10", "J", "Q", "K", "A")
private val SUITS = mapOf("SPADES" to "♠", "HEARTS" to "♥", "DIAMONDS" to "♦", "CLUBS" to "♣")

/** A card: id like "10H"; rank 0 (six) .. 8 (ace). */
data class Card(val rank: Int, val suit: String) {
    val id get() = RANKS[rank] + suit.first()
    fun json() = buildJsonObject {
        put("id", id); put("label", RANKS[rank] + SUITS[suit]); put("suit", suit); put("red", suit == "HEARTS" || suit == "DIAMONDS")
    }
}

class Bout(val attack: Card) { var defense: Card? = null }

class DurakRoom(val id: String, val chatId: Long, val inviterId: Long) {
    var status = "pending"
    val players = mutableListOf(inviterId)
    val hands = hashMapOf<Long, MutableList<Card>>()
    /** Index 0 is the top; the last card is the open trump. */
    var deck = mutableListOf<Card>()
    var trumpCard: Card? = null
    val table = mutableListOf<Bout>()
    var attackerId = inviterId
    /** The defender has given up this bout; the attacker may still throw in, then "done". */
    var taking = false
    var winnerId: Long? = null
    var loserId: Long? = null
    val defenderId get() = players.first { it != attackerId }
    val trump get() = trumpCard!!.suit

    fun beats(def: Card, att: Card) = (def.suit == att.suit && def.rank > att.rank) || (def.suit == trump && att.suit != trump)

    private fun uncovered() = table.count { it.defense == null }

    /** Cards the attacker may lay now: anything on an empty table, else a rank already there, within the limits. */
    fun canAttack(): List<Card> {
        val hand = hands[attackerId].orEmpty()
        if (table.isEmpty()) return hand.toList()
        if (table.size >= 6 || uncovered() >= hands[defenderId].orEmpty().size) return emptyList()
        val ranks = table.flatMap { listOfNotNull(it.attack, it.defense) }.map { it.rank }.toSet()
        return hand.filter { it.rank in ranks }
    }

    fun canDefend(): List<Pair<Card, Int>> = if (taking) emptyList() else table.withIndex().filter { it.value.defense == null }
        .flatMap { (i, b) -> hands[defenderId].orEmpty().filter { beats(it, b.attack) }.map { it to i } }

    fun canDone() = table.isNotEmpty() && (taking || uncovered() == 0)
    fun canTake() = !taking && uncovered() > 0

    fun deal(seed: Long = System.nanoTime()) {
        deck = SUITS.keys.flatMap { s -> RANKS.indices.map { Card(it, s) } }.shuffled(java.util.Random(seed)).toMutableList()
        trumpCard = deck.last()
        players.forEach { hands[it] = MutableList(6) { deck.removeAt(0) } }
        // The lowest trump leads; with none, the inviter.
        attackerId = players.minByOrNull { p -> hands[p]!!.filter { it.suit == trump }.minOfOrNull { it.rank } ?: 99 }
            ?.takeIf { p -> hands[p]!!.any { it.suit == trump } } ?: inviterId
        status = "playing"
    }

    fun act(userId: Long, r: DurakActionRequest) {
        if (status != "playing") illegal("The game is not running")
        val hand = hands[userId] ?: illegal("Not a player")
        fun card() = hand.firstOrNull { it.id == r.cardId } ?: illegal("No such card")
        when (r.action) {
            "attack" -> {
                if (userId != attackerId) illegal("Not your turn")
                val c = card()
                if (c !in canAttack()) illegal("This card can't be played now")
                hand.remove(c); table += Bout(c)
            }
            "defend" -> {
                if (userId != defenderId) illegal("Not your turn")
                val c = card(); val i = r.attackIndex ?: illegal("attackIndex is required")
                if ((c to i) !in canDefend()) illegal("This card does not beat that one")
                hand.remove(c); table[i].defense = c
            }
            "take" -> { if (userId != defenderId || !canTake()) illegal("Can't take now"); taking = true }
            "done" -> { if (userId != attackerId || !canDone()) illegal("Can't finish the bout now"); endBout() }
            else -> illegal("Unknown action")
        }
    }

    private fun endBout() {
        val took = taking
        if (took) hands[defenderId]!!.addAll(table.flatMap { listOfNotNull(it.attack, it.defense) })
        table.clear(); taking = false
        listOf(attackerId, defenderId).forEach { p -> val h = hands[p]!!; while (h.size < 6 && deck.isNotEmpty()) h += deck.removeAt(0) }
        if (!took) attackerId = defenderId
        if (deck.isEmpty()) {
            val out = players.filter { hands[it]!!.isEmpty() }
            if (out.isNotEmpty()) {
                status = "finished"
                if (out.size == 1) { winnerId = out[0]; loserId = players.first { it != out[0] } }
            }
        }
    }

    /** The room as [viewerId] sees it: own hand, the opponent's count, own legal moves. */
    fun view(viewerId: Long): JsonObject = buildJsonObject {
        put("roomId", id); put("chatId", chatId); put("status", status)
        putJsonArray("players") { players.forEach { add(it) } }
        trumpCard?.let { put("trump", it.suit); put("trumpCard", it.json()) }
        put("stockCount", deck.size)
        put("opponentHandCount", players.firstOrNull { it != viewerId }?.let { hands[it]?.size } ?: 0)
        put("myHand", JsonArray(hands[viewerId].orEmpty().map { it.json() }))
        put("table", JsonArray(table.map { b -> buildJsonObject { put("attack", b.attack.json()); b.defense?.let { put("defense", it.json()) } } }))
        val playing = status == "playing"
        put("youAreAttacker", playing && viewerId == attackerId)
        put("youAreDefender", playing && players.size == 2 && viewerId == defenderId)
        put("taking", taking)
        put("winnerId", winnerId?.let { JsonPrimitive(it) } ?: JsonPrimitive(null as Long?))
        put("loserId", loserId?.let { JsonPrimitive(it) } ?: JsonPrimitive(null as Long?))
        putJsonObject("legal") {
            val atk = playing && viewerId == attackerId
            val def = playing && viewerId == defenderId
            put("canAttack", JsonArray(if (atk) canAttack().map { JsonPrimitive(it.id) } else emptyList()))
            put("canDefend", buildJsonArray {
                if (def) canDefend().forEach { (c, i) -> add(buildJsonObject { put("cardId", c.id); put("attackIndex", i) }) }
            })
            put("canTake", def && canTake())
            put("canDone", atk && canDone())
        }
    }
}

private fun illegal(message: String): Nothing = fail(HttpStatusCode.Conflict, message)

private fun Store.room(id: String?, userId: Long): DurakRoom {
    val r = durakRooms[id] ?: notFound("Game not found")
    chatOf(r.chatId, userId)
    return r
}

fun Store.pushDurak(r: DurakRoom) = r.players.forEach { hub.sendRaw(it, "durak_state", r.view(it)) }

/** Seats [userId] as the second player (a member of the room's chat). */
private fun DurakRoom.seat(userId: Long) {
    if (userId in players) return
    if (status != "pending" || players.size >= 2) illegal("The table is full")
    players += userId
}

fun Route.durakRoutes(store: Store) {
    post("/api/games/durak/invite") {
        val r = call.receive<DurakInviteRequest>()
        call.respond(store.tx {
            val u = me(call); val c = chatOf(r.chatId, u.id)
            if (c.type == "channel") badRequest("Games are not available in channels")
            val room = DurakRoom(randomToken(8), c.id, u.id).also { durakRooms[it.id] = it }
            val body = buildJsonObject { put("game", "durak"); put("roomId", room.id) }
            val m = postMessage(c, u, SendMessageRequest(body.toString(), "game"))
            DurakInviteResponse(room.view(u.id), messageDto(m, u.id))
        })
    }
    for (op in listOf("join", "accept", "start", "decline")) post("/api/games/durak/{roomId}/$op") {
        call.respond(store.tx {
            val u = me(call); val r = room(call.parameters["roomId"], u.id)
            when (op) {
                "join" -> r.seat(u.id)
                "decline" -> { if (r.status != "pending") illegal("The game has started"); r.status = "finished" }
                else -> {
                    r.seat(u.id)
                    if (r.status == "pending") { if (r.players.size < 2) illegal("Waiting for an opponent"); r.deal() }
                }
            }
            pushDurak(r); r.view(u.id)
        })
    }
    get("/api/games/durak/{roomId}") { call.respond(store.tx { val u = me(call); room(call.parameters["roomId"], u.id).view(u.id) }) }
    post("/api/games/durak/{roomId}/action") {
        val a = call.receive<DurakActionRequest>()
        call.respond(store.tx {
            val u = me(call); val r = room(call.parameters["roomId"], u.id)
            r.act(u.id, a); pushDurak(r); r.view(u.id)
        })
    }
}
