package com.wellalix.app.ui.games

import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.runtime.Composable
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.wellalix.app.data.api.BackendUrl
import com.wellalix.app.data.api.QchatApi
import com.wellalix.app.data.local.AppLanguage
import com.wellalix.app.data.model.DurakActionRequest
import com.wellalix.app.data.model.DurakInviteRequest
import com.wellalix.app.data.model.DurakInviteResponse
import com.wellalix.app.data.model.UserDto
import com.wellalix.app.data.model.parseDurakState
import com.wellalix.app.di.DataTestComponent
import com.wellalix.app.ui.i18n.ProvideL10n
import com.wellalix.app.ui.theme.QchatTheme
import com.wellalix.stubserver.StubServer
import com.wellalix.stubserver.pushDurak
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Games jobs (GM…) against the replacement server: Ann invites Bob to durak in their chat; the
 * Playgama games are an outside web app, so that job ends at the address its WebView loads.
 */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class GamesTest {
    @get:Rule
    val compose = createComposeRule(Dispatchers.Main)

    private lateinit var server: StubServer
    private lateinit var graph: DataTestComponent
    private lateinit var api: QchatApi
    private lateinit var ann: UserDto
    private lateinit var bob: UserDto
    private lateinit var invite: DurakInviteResponse

    @Before
    fun setUp() = runBlocking {
        server = StubServer.start()
        BackendUrl.base = server.baseUrl
        graph = DataTestComponent.create(RuntimeEnvironment.getApplication())
        api = graph.api()
        val auth = graph.authRepository()
        bob = auth.register("bob@test.example", "secret1", "Bob", "bob").getOrThrow().user
        ann = auth.register("ann@test.example", "secret1", "Ann", "ann").getOrThrow().user
        val chatId = graph.chatRepository().createChat(userId = bob.id).getOrThrow().id
        invite = api.durakInvite(DurakInviteRequest(chatId))
        signIn("bob")
        Unit
    }

    @After
    fun tearDown() = server.stop()

    private fun signIn(name: String) = runBlocking { graph.authRepository().login("$name@test.example", "secret1").getOrThrow() }
    private fun show(content: @Composable () -> Unit) = compose.setContent { QchatTheme { ProvideL10n(AppLanguage.RU) { content() } } }
    private val roomId get() = invite.room!!["roomId"].toString().trim('"')
    private fun roomStatus() = server.store.tx { durakRooms[roomId]!!.status }

    private fun until(cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 5_000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            compose.waitForIdle()
            Thread.sleep(20)
        }
    }

    private fun shown(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    /** Bob starts the game; the attacker signs in and gets the room as the server shows it to them. */
    private fun startedAsAttacker(): Pair<Long, JsonObject> {
        runBlocking { api.durakStart(roomId) }
        val attacker = server.store.tx { durakRooms[roomId]!!.attackerId }
        signIn(if (attacker == ann.id) "ann" else "bob")
        return attacker to runBlocking { api.durakState(roomId) }
    }

    @Test
    fun `GM1 a launched game opens its Playgama page in the player`() {
        show { PlaygamaGamesDialog(onDismiss = {}, launch = PlaygamaLaunch(slug = "tower-run", title = "Tower Run")) }
        until { webView()?.let { shadowOf(it).lastLoadedUrl } != null }
        assertTrue(shadowOf(webView()!!).lastLoadedUrl.startsWith("https://playgama.com/export/game/tower-run?clid="))
    }

    @Test
    fun `GM1 the catalog says when it is empty`() {
        show { PlaygamaGamesDialog(onDismiss = {}) }
        until { shown("Каталог пуст") }
    }

    @Test
    fun `GM2 a shared game in a chat opens from its bubble`() {
        val body = """{"game":"playgama","slug":"tower-run","title":"Tower Run","score":120,"playerName":"Ann"}"""
        var played: PlaygamaLaunch? = null
        show { PlaygamaShareBubble(body) { played = it } }
        compose.onNodeWithText("Playgama").performClick()
        until { played != null }
        assertEquals("tower-run", played!!.slug)
        assertEquals(120, played!!.score)
    }

    @Test
    fun `GM4 the invited player starts the game and the table opens`() {
        var table: JsonObject? = null
        show { DurakInviteCard(api, roomId, invite.message!!.id, "pending", onOpenTable = { table = it }) }
        compose.onNodeWithText("Начать").performClick()
        until { table != null }
        assertEquals("playing", roomStatus())
        assertEquals(6, parseDurakState(table!!, bob.id).myHand.size)
    }

    @Test
    fun `GM4 the invited player declines`() {
        var removed: Long? = null
        show { DurakInviteCard(api, roomId, invite.message!!.id, "pending", onOpenTable = {}, onInviteRemoved = { removed = it }) }
        compose.onNodeWithText("Отклонить").performClick()
        until { removed != null }
        assertEquals(invite.message!!.id, removed)
        assertEquals("finished", roomStatus())
    }

    @Test
    fun `GM5 the attacker plays a card on the live table`() {
        val (me, room) = startedAsAttacker()
        val card = parseDurakState(room, me).myHand.first()
        show { DurakTableSheet(api, room, me, emptyFlow(), onDismiss = {}) }
        compose.onNodeWithText(card.label).performClick()
        until { server.store.tx { durakRooms[roomId]!!.table.size } == 1 }
        until { shown("Ждём отбоя") }
    }

    @Test
    fun `GM5 an illegal move is refused and the table stays`() {
        val (me, room) = startedAsAttacker()
        val card = parseDurakState(room, me).myHand.first()
        runBlocking { api.durakAction(roomId, DurakActionRequest("attack", card.id)) }
        // The sheet still shows the card in hand: playing it again is refused by the server.
        show { DurakTableSheet(api, room, me, emptyFlow(), onDismiss = {}) }
        compose.onNodeWithText(card.label).performClick()
        until { shown("No such card") }
        assertEquals(1, server.store.tx { durakRooms[roomId]!!.table.size })
    }

    @Test
    fun `GM5 the defender's table follows the attacker's move and takes the cards`() {
        runBlocking { api.durakStart(roomId) }
        val attacker = server.store.tx { durakRooms[roomId]!!.attackerId }
        val defender = if (attacker == ann.id) bob else ann
        signIn(defender.username!!)
        val ws = graph.webSocketClient().apply { presenceAllowed = true; connect(graph.tokenStorage().peekAccessToken()!!) }
        until { ws.isConnected }
        val room = runBlocking { api.durakState(roomId) }
        show { DurakTableSheet(api, room, defender.id, ws.durakStates, onDismiss = {}) }
        val label = server.store.tx {
            val r = durakRooms[roomId]!!
            val card = r.hands[attacker]!!.first()
            r.act(attacker, DurakActionRequest("attack", card.id))
            pushDurak(r)
            card.json()["label"].toString().trim('"')
        }
        until { shown("Отбейте карту или возьмите") && shown(label) }
        compose.onNodeWithText("Взять").performClick()
        until { server.store.tx { durakRooms[roomId]!!.taking } }
        ws.disconnect()
    }

    /** The game WebView, looked up among the windows' views (the dialog is its own window). */
    private fun webView(): WebView? {
        val wmg = Class.forName("android.view.WindowManagerGlobal")
        val views = wmg.getDeclaredField("mViews").apply { isAccessible = true }.get(wmg.getMethod("getInstance").invoke(null)) as List<*>
        fun find(v: View?): WebView? = when (v) {
            is WebView -> v
            is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it)) }
            else -> null
        }
        return views.firstNotNullOfOrNull { find(it as View) }
    }
}
