/*
 * Checks how parseDurakState turns the server's room JSON into the state the game screen shows,
 * for the viewer whose id is passed in. The tests cover counts, the trump label, hand cards, table
 * pairs, the legal moves and the hint text. They also cover sparse or empty JSON.
 */
package com.wellalix.app.data.model

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The durak room state as the game screen gets it from the server's JSON. */
class DurakModelsTest {
    /**
     * me defaults to 1 and is what winnerId and loserId are compared against when the hint is
     * picked.
     */
    private fun state(json: String, me: Long = 1) = parseDurakState(Json.parseToJsonElement(json).jsonObject, me)

    @Test
    fun state_maps_counts_cards_and_the_players_hint() {
        val s = state(
            """{"roomId":"r1","status":"playing","trump":"HEARTS","trumpCard":{"id":"h6","label":"6"},
               "stockCount":20,"opponentHandCount":6,"youAreAttacker":true,
               "myHand":[{"id":"d7","label":"7","suit":"DIAMONDS"},{"id":"s8","label":"8","suit":"SPADES"},{"label":"x"}],
               "table":[],"legal":{"canAttack":["d7"],"canDefend":[{"cardId":"s8","attackIndex":0},{"cardId":"s8"}]}}"""
        )
        assertEquals(20, s.stockCount)
        assertEquals(6, s.opponentHandCount)
        // The suit symbol comes before the card's label, so HEARTS with label "6" gives "♥ 6".
        assertEquals("♥ 6", s.trumpLabel)
        // a card without an id is dropped; red follows the suit when no colour is sent
        assertEquals(listOf("d7" to true, "s8" to false), s.myHand.map { it.id to it.red })
        // Defence entries are grouped by card id, and only those with an attackIndex add one. The
        // two s8 entries therefore give s8 -> [0].
        assertEquals(mapOf("s8" to listOf(0)), s.legal.canDefend)
        assertEquals("Ваш ход — атакуйте", s.hint)
    }

    @Test
    fun an_uncovered_attack_sent_with_a_null_defense_stays_on_the_table() {
        val s = state(
            """{"status":"playing","trumpCard":null,
               "table":[{"attack":{"id":"d7","label":"7"},"defense":null}]}"""
        )
        // A JSON null defence becomes a null defence, not a missing pair.
        assertEquals(listOf("d7" to null), s.table.map { it.attack.id to it.defense })
    }

    @Test
    fun a_finished_game_reports_win_before_loss_and_anything_unknown_waits() {
        // With winnerId and loserId both equal to the viewer, the win hint is shown, because the
        // winner check runs first. A finished game with neither id gives a neutral text, and empty
        // JSON falls back to the waiting hint with an empty hand.
        assertEquals("Победа! Соперник — дурак 🎉", state("""{"status":"finished","winnerId":1,"loserId":1}""").hint)
        assertEquals("Вы дурак 😅", state("""{"status":"finished","winnerId":2,"loserId":1}""").hint)
        assertEquals("Партия окончена", state("""{"status":"finished"}""").hint)
        assertEquals("Ожидание…", state("""{}""").hint)
        assertTrue(state("""{}""").myHand.isEmpty())
    }
}
