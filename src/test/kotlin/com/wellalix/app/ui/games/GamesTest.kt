/*
 * Works in Ann's chat with Bob. Catalogue tests write a JSON file into the server's data directory
 * and open it from the chat menu. For a tapped game they read the URL the WebView last loaded,
 * found by walking every window's view tree. Durak tests create a room by an invite from either
 * user, then act through the UI, through bobCall as Bob, or directly on the server's store inside
 * tx, and check the room there. The later GM5 tests compose DurakTableSheet on its own with a room
 * fetched from the API.
 */
package com.wellalix.app.ui.games

import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.wellalix.app.data.api.QchatApi
import com.wellalix.app.data.local.AppLanguage
import com.wellalix.app.data.model.DurakActionRequest
import com.wellalix.app.data.model.DurakInviteRequest
import com.wellalix.app.data.model.DurakInviteResponse
import com.wellalix.app.data.model.parseDurakState
import com.wellalix.app.ui.chat.ChatScreenTestBase
import com.wellalix.app.ui.chat.ChatTestApp
import com.wellalix.app.ui.i18n.ProvideL10n
import com.wellalix.app.ui.theme.QchatTheme
import com.wellalix.stubserver.pushDurak
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File

/**
 * Games jobs (GM…) against the replacement server, in Ann's chat with Bob: the games catalogue from
 * the chat's menu and a shared game's bubble, durak invites from their bubbles. The Playgama games
 * are an outside web app, so those jobs end at the address the player's WebView loads.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = ChatTestApp::class, qualifiers = "w411dp-h891dp")
class GamesTest : ChatScreenTestBase() {
    /** Effects on the main thread, as in the app: an invite's answer toasts, and the catalogue's load lands in its dialog. */
    @OptIn(ExperimentalTestApi::class)
    @get:Rule
    override val compose = createAndroidComposeRule<ComponentActivity>(Dispatchers.Main)
    private val api: QchatApi get() = graph.api()

    /**
     * Wraps the given entries in the games list, so catalog("") writes {"games":[]}, an empty
     * catalogue.
     */
    private fun catalog(games: String) = File(server.store.dataDir, "app/data/playgama-catalog.json")
        .apply { parentFile!!.mkdirs() }.writeText("""{"games":[$games]}""")
    /**
     * Bob's invite goes through a raw call, so its JSON response is decoded here by hand.
     */
    private fun bobInvites(): DurakInviteResponse = json.decodeFromString(bobCall("POST", "games/durak/invite", """{"chatId":$bobChat}"""))
    /**
     * Ann's invite goes through the app's API as the signed-in user, and only the room id is
     * returned.
     */
    private fun annInvites(): String = runBlocking { api.durakInvite(DurakInviteRequest(bobChat)) }.room!!["roomId"]!!.jsonPrimitive.content
    private fun DurakInviteResponse.roomId() = room!!["roomId"]!!.jsonPrimitive.content
    /**
     * Read inside the store's transaction, so the status is the server's own and not what the UI
     * shows.
     */
    private fun roomStatus(roomId: String) = server.store.tx { durakRooms[roomId]!!.status }
    private fun signIn(name: String) = runBlocking { graph.authRepository().login("$name@test.example", "secret1").getOrThrow() }
    private fun showSheet(content: @Composable () -> Unit) = compose.setContent { QchatTheme { ProvideL10n(AppLanguage.RU) { content() } } }
    private fun shown(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    /**
     * Idles Compose first so a pending load has happened, and returns null while no WebView is
     * attached.
     */
    private fun loadedUrl(): String? { compose.waitForIdle(); return webView()?.let { shadowOf(it).lastLoadedUrl } }
    private fun connect() {
        val ws = graph.webSocketClient().apply { presenceAllowed = true }
        // Uses the access token of whoever is signed in, and the !! fails if no one is.
        ws.connect(graph.tokenStorage().peekAccessToken()!!)
        until { ws.isConnected }
    }

    /** Bob starts Ann's invite; the attacker signs in and gets the room as the server shows it to them. */
    private fun startedAsAttacker(roomId: String): Pair<Long, JsonObject> {
        bobCall("POST", "games/durak/$roomId/start", "{}")
        // The server decides whose id goes into attackerId, so the test reads it and signs in as
        // that user.
        val attacker = server.store.tx { durakRooms[roomId]!!.attackerId }
        signIn(if (attacker == annId) "ann" else "bob")
        // Returns that user's id together with the room state fetched for them.
        return attacker to runBlocking { api.durakState(roomId) }
    }

    @Test
    fun `GM1 shows the catalogue from the chat menu and a tapped game opens in the player`() {
        // Two games with different slugs, and tapping the second must load that game's export URL.
        catalog("""{"slug":"tower-run","title":"Tower Run","genres":["arcade"]},{"slug":"sky-jump","title":"Sky Jump","genres":["puzzle"]}""")
        show()
        headerMenu("Игры")
        shows("Tower Run")
        shows("Sky Jump")
        compose.onNodeWithText("Sky Jump").performClick()
        until { loadedUrl() != null }
        // Only the prefix is checked, and the value after clid= is not fixed by the test.
        assertTrue(loadedUrl()!!.startsWith("https://playgama.com/export/game/sky-jump?clid="))
    }

    @Test
    fun `GM1 a game the catalogue lists twice shows once`() {
        // The same slug appears twice, and the dialog must list it once.
        catalog("""{"slug":"tower-run","title":"Tower Run","genres":["arcade"]},{"slug":"tower-run","title":"Tower Run","genres":["arcade"]}""")
        show()
        headerMenu("Игры")
        shows("Tower Run")
        assertEquals(1, compose.onAllNodesWithText("Tower Run").fetchSemanticsNodes().size)
    }

    @Test
    fun `GM1 the catalogue says when it is empty`() {
        catalog("")
        show()
        headerMenu("Игры")
        shows("Каталог пуст")
    }

    @Test
    fun `GM2 a shared game in the chat opens from its bubble`() {
        val body = """{"game":"playgama","slug":"tower-run","title":"Tower Run","score":120,"playerName":"Bob"}"""
        // The game message's body is itself JSON, so JsonPrimitive escapes it into a string inside
        // the outer request.
        bobCall("POST", "chats/$bobChat/messages", """{"body":${JsonPrimitive(body)},"type":"game"}""")
        show()
        // The bubble combines the player name and the score from the body.
        shows("Bob · рекорд 120")
        compose.onNodeWithText("Playgama").performClick()
        until { loadedUrl() != null }
        assertTrue(loadedUrl()!!.startsWith("https://playgama.com/export/game/tower-run?clid="))
    }

    @Test
    fun `GM4 the invited member starts the game from its bubble and the table opens`() {
        // Bob invites, so Ann, the invited member, sees the start button in the bubble.
        val roomId = bobInvites().roomId()
        show()
        shows("Начать")
        compose.onNodeWithText("Начать").performClick()
        shows("У соперника карт: 6")
        assertEquals("playing", roomStatus(roomId))
        // After the start, Ann's hand on the server holds 6 cards.
        assertEquals(6, server.store.tx { durakRooms[roomId]!!.hands[annId]!!.size })
    }

    @Test
    fun `GM4 the inviter's table opens when the other member starts, and a card is played`() {
        // Ann invites and Bob starts, so her table can only open from a server push, which is why
        // the socket connects first.
        val roomId = annInvites()
        connect()
        show()
        shows("Начать")
        bobCall("POST", "games/durak/$roomId/start", "{}")
        shows("У соперника карт: 6")
        // Reads whose turn it is to play and the first card in that hand in one transaction.
        val (attacker, card) = server.store.tx { durakRooms[roomId]!!.let { it.attackerId to it.hands[it.attackerId]!!.first() } }
        // If it is Ann's turn she taps the card's label, and otherwise Bob plays it through a raw
        // call.
        if (attacker == annId) {
            compose.onNodeWithText(card.json()["label"]!!.jsonPrimitive.content).performClick()
        } else {
            bobCall("POST", "games/durak/$roomId/action", """{"action":"attack","cardId":"${card.id}"}""")
        }
        until { server.store.tx { durakRooms[roomId]!!.table.size } == 1 }
        // Either way one card lands on the table, and Ann's sheet shows the text for her side.
        shows(if (attacker == annId) "Ждём отбоя…" else "Отбейте карту или возьмите")
    }

    @Test
    fun `GM4 the invited member declines and the invite leaves the chat`() {
        val invite = bobInvites()
        show()
        shows("Отклонить")
        compose.onNodeWithText("Отклонить").performClick()
        // Declining finishes the room on the server and removes the invite message from the view
        // model's list.
        until { roomStatus(invite.roomId()) == "finished" }
        until { vm!!.messages.value.none { it.id == invite.message!!.id } }
    }

    @Test
    fun `GM4 an invite whose room the server no longer has offers the games instead`() {
        val roomId = bobInvites().roomId()
        // With the room removed from the store, the bubble offers Playgama instead, which then
        // opens the empty catalogue.
        server.store.tx { durakRooms.remove(roomId) }
        catalog("")
        show()
        shows("Дурак больше недоступен")
        compose.onNodeWithText("Playgama").performClick()
        shows("Каталог пуст")
    }

    @Test
    fun `GM5 a table I closed reopens from its bubble`() {
        bobInvites()
        show()
        shows("Начать")
        compose.onNodeWithText("Начать").performClick()
        shows("У соперника карт: 6")
        // The close button is looked up inside the dialog, and closing the table makes the bubble
        // offer to reopen it.
        compose.onNode(hasContentDescription("Закрыть") and hasAnyAncestor(isDialog())).performClick()
        shows("Открыть стол")
        compose.onNodeWithText("Открыть стол").performClick()
        shows("У соперника карт: 6")
    }

    @Test
    fun `GM5 the attacker plays a card on the live table`() {
        val roomId = annInvites()
        val (me, room) = startedAsAttacker(roomId)
        // parseDurakState turns the fetched room into this user's view, and the card is the first
        // one in that hand.
        val card = parseDurakState(room, me).myHand.first()
        // emptyFlow gives the sheet no pushed states, so it changes only through its own calls.
        showSheet { DurakTableSheet(api, room, me, emptyFlow(), onDismiss = {}) }
        compose.onNodeWithText(card.label).performClick()
        until { server.store.tx { durakRooms[roomId]!!.table.size } == 1 }
        until { compose.waitForIdle(); shown("Ждём отбоя") }
    }

    @Test
    fun `GM5 an illegal move is refused and the table stays`() {
        val roomId = annInvites()
        val (me, room) = startedAsAttacker(roomId)
        val card = parseDurakState(room, me).myHand.first()
        // The card is played once through the API before the sheet is shown with the room as it
        // was.
        runBlocking { api.durakAction(roomId, DurakActionRequest("attack", card.id)) }
        // The sheet still shows the card in hand: playing it again is refused by the server.
        showSheet { DurakTableSheet(api, room, me, emptyFlow(), onDismiss = {}) }
        compose.onNodeWithText(card.label).performClick()
        // The server's refusal is shown, and the table still holds only the first card.
        until { compose.waitForIdle(); shown("No such card") }
        assertEquals(1, server.store.tx { durakRooms[roomId]!!.table.size })
    }

    @Test
    fun `GM5 the defender's table follows the attacker's move and takes the cards`() {
        val roomId = annInvites()
        bobCall("POST", "games/durak/$roomId/start", "{}")
        val attacker = server.store.tx { durakRooms[roomId]!!.attackerId }
        val defender = if (attacker == annId) bobId else annId
        // The defender signs in and connects, so the move below reaches the sheet through the
        // socket's durakStates.
        signIn(if (defender == annId) "ann" else "bob")
        val ws = graph.webSocketClient()
        connect()
        val room = runBlocking { api.durakState(roomId) }
        showSheet { DurakTableSheet(api, room, defender, ws.durakStates, onDismiss = {}) }
        val label = server.store.tx {
            val r = durakRooms[roomId]!!
            val card = r.hands[attacker]!!.first()
            // The move is made inside the store and sent with pushDurak, not through an HTTP call.
            r.act(attacker, DurakActionRequest("attack", card.id))
            pushDurak(r)
            card.json()["label"]!!.jsonPrimitive.content
        }
        until { compose.waitForIdle(); shown("Отбейте карту или возьмите") && shown(label) }
        compose.onNodeWithText("Взять").performClick()
        // Tapping take sets the room's taking flag on the server.
        until { server.store.tx { durakRooms[roomId]!!.taking } }
    }

    /** The game WebView, looked up among the windows' views (the dialog is its own window). */
    private fun webView(): WebView? {
        // WindowManagerGlobal is a hidden platform class, so its instance and its mViews list of
        // root views are reached by reflection.
        val wmg = Class.forName("android.view.WindowManagerGlobal")
        val views = wmg.getDeclaredField("mViews").apply { isAccessible = true }.get(wmg.getMethod("getInstance").invoke(null)) as List<*>
        // Searches depth first and returns the first WebView found in the view or any of its
        // descendants.
        fun find(v: View?): WebView? = when (v) {
            is WebView -> v
            is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it)) }
            else -> null
        }
        // Roots are searched in list order, so if several windows hold a WebView, the first one
        // found is returned.
        return views.firstNotNullOfOrNull { find(it as View) }
    }
}
