package com.wellalix.app.ui.group

import android.app.Application
import android.os.Looper
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.lifecycle.viewModelScope
import com.wellalix.app.call.CallManager
import com.wellalix.app.call.CallManagerEntryPoint
import com.wellalix.app.data.api.BackendUrl
import com.wellalix.app.data.local.SettingsStoreDrain
import com.wellalix.app.data.model.PinGiftRequest
import com.wellalix.app.data.model.SendGiftRequest
import com.wellalix.app.di.DataTestComponent
import com.wellalix.app.media.MediaGallerySaverEntryPoint
import com.wellalix.app.ui.chat.GiftsGallerySheet
import com.wellalix.app.ui.components.ProfileGiftShowcaseSection
import com.wellalix.app.ui.gallery.GalleryApiEntryPoint
import com.wellalix.app.ui.theme.QchatTheme
import com.wellalix.stubserver.StubServer
import dagger.hilt.internal.GeneratedComponent
import dagger.hilt.internal.GeneratedComponentManager
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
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
import java.time.Duration

/** The entry points the info screen and the gift showcase ask the Application for, over the test graph. */
class GroupInfoTestApp : Application(), GeneratedComponentManager<Any> {
    override fun generatedComponent(): Any = Entry

    object Entry : GeneratedComponent, CallManagerEntryPoint, MediaGallerySaverEntryPoint, GalleryApiEntryPoint {
        lateinit var graph: DataTestComponent
        var calls: CallManager? = null
        override fun callManager() = calls ?: with(graph) {
            CallManager(RuntimeEnvironment.getApplication(), chatRepository(), authRepository(), webSocketClient(), tokenStorage(), appPreferences())
        }.also { calls = it }
        override fun mediaGallerySaver() = graph.mediaGallerySaver()
        override fun qchatApi() = graph.api()
        override fun profileMusicUploadManager() = graph.profileMusicUploadManager()
        override fun webSocketClient() = graph.webSocketClient()
    }
}

/** The info screen's own controls (GR…) and the gift sheets (GS8–GS10), with three users on the replacement server. */
@RunWith(RobolectricTestRunner::class)
@Config(application = GroupInfoTestApp::class, qualifiers = "w411dp-h891dp")
class GroupInfoScreenTest {
    @get:Rule(order = -1)
    val drain = SettingsStoreDrain()
    @get:Rule
    val compose = createComposeRule()

    private lateinit var server: StubServer
    private lateinit var graph: DataTestComponent
    private var bob = 0L
    private var cyd = 0L
    private var ann = 0L
    private var vm: GroupInfoViewModel? = null

    @Before
    fun setUp() {
        server = StubServer.start()
        BackendUrl.base = server.baseUrl
        graph = DataTestComponent.create(RuntimeEnvironment.getApplication())
        GroupInfoTestApp.Entry.graph = graph
        GroupInfoTestApp.Entry.calls = null
        bob = signUp("bob")
        cyd = signUp("cyd")
        ann = signUp("ann") // the signed-in user from here on
    }

    @After
    fun tearDown() {
        vm?.viewModelScope?.cancel()
        GroupInfoTestApp.Entry.calls?.scope?.cancel()
        server.stop()
    }

    private fun signUp(name: String): Long = runBlocking {
        graph.authRepository().register("$name@test.example", "secret1", name.replaceFirstChar { it.uppercase() }, name)
            .getOrThrow().user.id
    }

    private fun signIn(name: String) = runBlocking { graph.authRepository().login("$name@test.example", "secret1").getOrThrow() }
    private val api get() = graph.api()
    private fun team() = runBlocking { graph.chatRepository().createGroupChat("Team", listOf(bob, cyd)).getOrThrow().id }
    private fun privateWithBob() = runBlocking { graph.chatRepository().createChat(userId = bob).getOrThrow().id }

    /** Runs the main looper, moving its clock on, until [cond] holds. */
    private fun until(cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(20)
        }
    }

    private fun shows(text: String) = compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

    private fun screen(chatId: Long, type: String, onLeft: () -> Unit = {}) {
        val model = GroupInfoViewModel(graph.chatRepository(), graph.authRepository(), graph.tokenStorage(), graph.webSocketClient(), api)
        vm = model
        compose.setContent { QchatTheme { GroupInfoScreen(chatId, "", type, onBack = {}, onLeft = onLeft, vm = model) } }
    }

    private fun scrollTo(text: String) = compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText(text))

    @Test
    fun `GR3 the info screen shows a group and its members`() {
        screen(team(), "group")
        until { shows("Team") && shows("Bob") && shows("Cyd") }
    }

    @Test
    fun `GR6 the owner removes a member through the member menu`() {
        val group = team()
        screen(group, "group")
        until { shows("Cyd") }
        compose.onNodeWithText("Cyd").performClick()
        compose.onNodeWithText("Удалить из группы").performClick()
        until { runBlocking { api.getChat(group) }.members.none { it.id == cyd } }
    }

    @Test
    fun `GR15 a member leaves the group after confirming and the screen closes`() {
        val group = team()
        signIn("bob")
        var left = false
        screen(group, "group") { left = true }
        until { shows("Team") }
        scrollTo("Покинуть группу")
        compose.onNodeWithText("Покинуть группу").performClick()
        compose.onNodeWithText("Выйти").performClick()
        until { left }
        assertTrue(runBlocking { api.getChats() }.none { it.id == group })
    }

    @Test
    fun `GR17 blocks the user from the private chat's info`() {
        screen(privateWithBob(), "private")
        until { shows("Bob") }
        scrollTo("Заблокировать")
        compose.onNodeWithText("Заблокировать").performClick()
        until { shows("Разблокировать") }
        assertEquals(listOf(bob), runBlocking { api.getBlockedUsers() }.map { it.id })
    }

    @Test
    fun `GS8 sends a catalog gift through GiftSendSheet from the info screen`() {
        screen(privateWithBob(), "private")
        until { shows("Отправить подарок") }
        compose.onNodeWithText("Отправить подарок").performClick()
        until { shows("Роза") }
        compose.onNodeWithText("Роза").performClick()
        compose.onAllNodesWithText("Отправить подарок").onLast().performClick()
        until { shows("🌹 Роза — подарок отправлен: Bob") }
        signIn("bob")
        assertEquals(listOf("rose"), runBlocking { api.myGifts() }.gifts.map { it.giftKey })
    }

    @Test
    fun `GS9 pins one of my gifts in my gift gallery`() {
        signIn("bob")
        runBlocking { api.sendGift(SendGiftRequest(ann, "rose")) }
        signIn("ann")
        compose.setContent { QchatTheme { GiftsGallerySheet(api, ann, isSelf = true, ownerName = "Ann", onDismiss = {}) } }
        until { shows("🌹 Роза") }
        compose.onNodeWithText("🌹 Роза").performClick()
        until { shows("🌹 Роза · на профиле") }
        assertTrue(runBlocking { api.myGifts() }.gifts.single().isPinned)
    }

    @Test
    fun `GS10 another user's profile shows their gift showcase`() {
        signIn("bob")
        runBlocking { api.sendGift(SendGiftRequest(ann, "rose")) }
        signIn("ann")
        runBlocking { api.pinGift(PinGiftRequest(api.myGifts().gifts.single().id)) }
        signIn("cyd")
        var openedAll = false
        compose.setContent { QchatTheme { ProfileGiftShowcaseSection(ann, onOpenAll = { openedAll = true }) } }
        until { shows("Роза") && shows("Все (1)") }
        compose.onNodeWithText("Все (1)").performClick()
        assertTrue(openedAll)
    }
}
