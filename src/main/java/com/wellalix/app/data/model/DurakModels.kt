/*
 * Turns a JSON game snapshot into UI models for the viewing player. parseDurakState reads trump,
 * legal moves, table pairs, hand and result fields, and calls parseDurakCard for every card.
 * Missing fields fall back to defaults rather than failing, and a hint string is picked from
 * status, roles and table.
 */
package com.wellalix.app.data.model

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

/**
 * Returns null for a non-object or an object without "id"; a missing label shows "?".
 */
fun parseDurakCard(el: JsonElement?): DurakCardUi? {
    val o = el as? JsonObject ?: return null
    val id = o["id"]?.jsonPrimitive?.contentOrNull ?: return null
    val label = o["label"]?.jsonPrimitive?.contentOrNull ?: "?"
    val red = o["red"]?.jsonPrimitive?.booleanOrNull
    // Without an explicit colour, red is derived from the suit.
    val isRed = red ?: (o["suit"]?.jsonPrimitive?.contentOrNull in setOf("HEARTS", "DIAMONDS"))
    return DurakCardUi(id = id, label = label, red = isRed)
}

/**
 * meId is compared with winnerId and loserId to choose the win or loss message.
 */
fun parseDurakState(obj: JsonObject, meId: Long): DurakStateUi {
    val trump = obj["trump"]?.jsonPrimitive?.contentOrNull
    val trumpCard = parseDurakCard(obj["trumpCard"])
    val trumpSymbol = when (trump) {
        "SPADES" -> "♠"
        "HEARTS" -> "♥"
        "DIAMONDS" -> "♦"
        "CLUBS" -> "♣"
        else -> "?"
    }
    val legal = obj["legal"]?.jsonObject
    val canAttack = legal?.get("canAttack")?.jsonArray
        ?.mapNotNull { it.jsonPrimitive.contentOrNull }?.toSet() ?: emptySet()
    // Maps each card id to every attack index it may cover, so two entries for card "x" with
    // attackIndex 0 and 2 give "x" -> [0, 2]. Entries missing either field are skipped.
    val canDefend = mutableMapOf<String, MutableList<Int>>()
    legal?.get("canDefend")?.jsonArray?.let { arr ->
        for (item in arr) {
            val o = item.jsonObject
            val cid = o["cardId"]?.jsonPrimitive?.contentOrNull ?: continue
            val ai = o["attackIndex"]?.jsonPrimitive?.intOrNull ?: continue
            canDefend.getOrPut(cid) { mutableListOf() }.add(ai)
        }
    }
    // Missing or non-boolean values count as false.
    val canTake = legal?.get("canTake")?.jsonPrimitive?.booleanOrNull == true
    val canDone = legal?.get("canDone")?.jsonPrimitive?.booleanOrNull == true
    val legalUi = DurakLegalUi(
        canAttack = canAttack,
        canDefend = canDefend,
        canTake = canTake,
        canDone = canDone,
    )

    val status = obj["status"]?.jsonPrimitive?.contentOrNull ?: "pending"
    val youAtk = obj["youAreAttacker"]?.jsonPrimitive?.booleanOrNull ?: false
    val youDef = obj["youAreDefender"]?.jsonPrimitive?.booleanOrNull ?: false
    val winnerId = obj["winnerId"]?.jsonPrimitive?.longOrNull
    val loserId = obj["loserId"]?.jsonPrimitive?.longOrNull

    val tableArr = obj["table"]?.jsonArray
    // A table slot whose attack card fails to parse is dropped entirely, while a missing defense
    // leaves the pair uncovered.
    val table = tableArr?.mapNotNull { tel ->
        val t = tel.jsonObject
        val attack = parseDurakCard(t["attack"]) ?: return@mapNotNull null
        val defense = parseDurakCard(t["defense"])
        DurakPairUi(attack = attack, defense = defense)
    } ?: emptyList()

    // Branches are checked in order, so a finished game never reaches the turn hints; e.g. status
    // "playing", attacker, empty table gives the attack prompt before canDone is looked at.
    val phaseLabel = when {
        status == "finished" && winnerId != null && winnerId == meId ->
            "Победа! Соперник — дурак 🎉"
        status == "finished" && loserId != null && loserId == meId ->
            "Вы дурак 😅"
        status == "finished" -> "Партия окончена"
        status != "playing" -> "Ожидание…"
        youAtk && table.isEmpty() -> "Ваш ход — атакуйте"
        youAtk && legalUi.canDone -> "Подкиньте карту или «Бито»"
        youAtk -> "Ждём отбоя…"
        youDef -> "Отбейте карту или возьмите"
        else -> "Ход соперника"
    }

    return DurakStateUi(
        roomId = obj["roomId"]?.jsonPrimitive?.contentOrNull ?: "",
        status = status,
        stockCount = obj["stockCount"]?.jsonPrimitive?.intOrNull ?: 0,
        trumpLabel = "$trumpSymbol ${trumpCard?.label.orEmpty()}".trim(),
        opponentHandCount = obj["opponentHandCount"]?.jsonPrimitive?.intOrNull ?: 0,
        myHand = obj["myHand"]?.jsonArray?.mapNotNull { parseDurakCard(it) } ?: emptyList(),
        table = table,
        youAreAttacker = youAtk,
        youAreDefender = youDef,
        winnerId = winnerId,
        loserId = loserId,
        legal = legalUi,
        hint = phaseLabel,
    )
}
