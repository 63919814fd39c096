/*
 * Drives the group info screen and the gift sheets through Compose under Robolectric, against a
 * StubServer that each test starts fresh. setUp points BackendUrl at that server, builds a
 * DataTestComponent and hands it to GroupInfoTestApp.Entry, so the entry points the composables
 * look up resolve over the same graph. It then registers Bob, Cyd and Ann in that order. Each test
 * signs in as whoever must act and seeds data through the API or the server's store. It then
 * renders a composable and polls with until, which pumps the main looper, before checking the UI,
 * the clipboard, started intents or the server. tearDown cancels the view model's and the call
 * manager's scopes before stopping the server.
 */
package com.wellalix.app.ui.group

import android.app.Application
import android.content.ClipboardManager
import android.content.Intent
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import com.wellalix.app.data.model.ProfileShowcaseBlockDto
import com.wellalix.app.data.model.SendMessageRequest
import com.wellalix.app.data.model.UpdateProfileRequest
import com.wellalix.app.data.model.UpdateProfileShowcaseRequest
import com.wellalix.app.ui.ChatNavArgs
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocketListener
import okhttp3.RequestBody.Companion.toRequestBody
import java.io.File
import java.time.Instant
import android.os.Looper
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.core.content.FileProvider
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
import kotlinx.coroutines.Job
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
    /**
     * Returning the Entry object makes it the application's generated component, so entry-point
     * lookups on this Application land on Entry, which implements each interface they ask for.
     */
    override fun generatedComponent(): Any = Entry

    object Entry : GeneratedComponent, CallManagerEntryPoint, MediaGallerySaverEntryPoint, GalleryApiEntryPoint {
        /**
         * Assigned in setUp before any composable runs; like any lateinit, reading it earlier
         * throws.
         */
        lateinit var graph: DataTestComponent
        /**
         * Entry is a process-wide object, so a cached manager would outlive its test; setUp clears
         * it and tearDown cancels its scope.
         */
        var calls: CallManager? = null
        /**
         * Builds the CallManager on the first request from the current graph and caches it, so
         * later requests in the same test get the same instance.
         */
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
    /**
     * Order -1 places the drain rule outside the compose rule, so its teardown runs after the
     * compose rule has finished.
     */
    @get:Rule(order = -1)
    val drain = SettingsStoreDrain()
    @get:Rule
    val compose = createComposeRule()

    private lateinit var server: StubServer
    private lateinit var graph: DataTestComponent
    /**
     * User ids filled in by setUp; they stay 0 only until then.
     */
    private var bob = 0L
    private var cyd = 0L
    private var ann = 0L
    /**
     * Kept so tearDown can cancel the scope of the model the last screen call built; null when a
     * test never calls screen.
     */
    private var vm: GroupInfoViewModel? = null

    @Before
    fun setUp() {
        // A new server per test keeps one test's data from reaching the next, and BackendUrl is
        // pointed at it before the graph is created.
        server = StubServer.start()
        BackendUrl.base = server.baseUrl
        graph = DataTestComponent.create(RuntimeEnvironment.getApplication())
        GroupInfoTestApp.Entry.graph = graph
        // Drops a CallManager cached by an earlier test, whose graph and server are gone.
        GroupInfoTestApp.Entry.calls = null
        bob = signUp("bob")
        cyd = signUp("cyd")
        ann = signUp("ann") // the signed-in user from here on
    }

    @After
    fun tearDown() {
        // Cancelling viewModelScope stops the model's WebSocket collectors and pending loads
        // before the server goes away.
        vm?.viewModelScope?.cancel()
        GroupInfoTestApp.Entry.calls?.scope?.cancel()
        server.stop()
    }

    /**
     * getOrThrow fails the setup if registration errs; the display name is the login capitalised,
     * so "bob" gives "Bob".
     */
    private fun signUp(name: String): Long = runBlocking {
        graph.authRepository().register("$name@test.example", "secret1", name.replaceFirstChar { it.uppercase() }, name)
            .getOrThrow().user.id
    }

    /**
     * Logging in replaces the session held by the graph, so later api and repository calls act as
     * that user.
     */
    private fun signIn(name: String) = runBlocking { graph.authRepository().login("$name@test.example", "secret1").getOrThrow() }
    private val api get() = graph.api()
    /**
     * The signed-in user creates a group titled Team with Bob and Cyd and gets back its id.
     */
    private fun team() = runBlocking { graph.chatRepository().createGroupChat("Team", listOf(bob, cyd)).getOrThrow().id }
    private fun privateWithBob() = runBlocking { graph.chatRepository().createChat(userId = bob).getOrThrow().id }

    /** Runs the main looper, moving its clock on, until [cond] holds. */
    private fun until(cond: () -> Boolean) {
        // The 15-second deadline is wall-clock time, not the looper's clock.
        val end = System.currentTimeMillis() + 15_000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            // Each round moves the looper's clock 50 ms on, releasing delayed main-thread work
            // such as debounces and timers.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            // The real sleep gives the server, OkHttp and other background threads time to make
            // progress between rounds.
            Thread.sleep(20)
        }
    }

    private fun clipboard() = RuntimeEnvironment.getApplication().getSystemService(ClipboardManager::class.java)!!

    /**
     * Matching all nodes avoids the single-node assertion, so zero matches give false and several
     * give true without failing.
     */
    private fun shows(text: String) = compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

    /**
     * Builds the view model by hand over the test graph instead of through injection, and records
     * it in vm so tearDown can cancel it.
     */
    private fun screen(chatId: Long, type: String, onLeft: () -> Unit = {}, onOpenGallery: (Long, String) -> Unit = { _, _ -> }) {
        val model = GroupInfoViewModel(graph.chatRepository(), graph.authRepository(), graph.tokenStorage(), graph.webSocketClient(), api)
        vm = model
        compose.setContent { QchatTheme { GroupInfoScreen(chatId, "", type, onBack = {}, onLeft = onLeft, onOpenGallery = onOpenGallery, vm = model) } }
    }

    /**
     * A three-byte body under the form field "file", with the given file name and media type.
     */
    private fun part(name: String, type: String) = MultipartBody.Part.createFormData("file", name, byteArrayOf(1, 2, 3).toRequestBody(type.toMediaType()))

    /**
     * onNode demands exactly one list that can scroll to an index; it scrolls until a node with
     * the text is composed.
     */
    private fun scrollTo(text: String) = compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText(text))

    @Test
    fun `GR3 the info screen shows a group and its members`() {
        screen(team(), "group")
        until { shows("Team") && shows("Bob") && shows("Cyd") }
    }

    @Test
    fun `GR3 a private chat's info shows the peer's profile, last seen, gallery, showcase and song`() {
        // Bob fills in his own profile while he is signed in, then the session goes back to Ann.
        signIn("bob")
        val photo = runBlocking {
            api.updateProfile(UpdateProfileRequest(bio = "Loves jazz", statusText = "On holiday"))
            api.updateShowcase(UpdateProfileShowcaseRequest(listOf(ProfileShowcaseBlockDto(title = "My band", body = "Fridays at nine"))))
            api.uploadProfileMusic(part("tune.mp3", "audio/mpeg"))
            api.uploadGalleryPhoto(part("p.jpg", "image/jpeg")).id
        }
        // 5 * 60 + 10 = 310 seconds ago, so the relative label rounds down to five minutes.
        server.store.tx { user(bob).lastSeen = Instant.now().minusSeconds(5 * 60 + 10) }
        signIn("ann")
        var opened: Pair<Long, String>? = null
        screen(privateWithBob(), "private", onOpenGallery = { id, title -> opened = id to title })
        until { shows("@bob") && shows("Loves jazz") && shows("On holiday") && shows("был(а) 5 минут назад") }
        // Tapping the username copies it to the system clipboard.
        compose.onNodeWithText("@bob").performClick()
        assertEquals("@bob", clipboard().primaryClip!!.getItemAt(0).text.toString())
        scrollTo("Галерея пользователя")
        until { compose.onAllNodesWithContentDescription("Фото галереи").fetchSemanticsNodes().isNotEmpty() }
        // The tap calls onOpenGallery with Bob's id and name and leaves the tapped photo's id,
        // which takeGalleryStartPhoto reads back.
        compose.onNodeWithContentDescription("Фото галереи").performClick()
        assertEquals(bob to "Bob", opened)
        assertEquals(photo, ChatNavArgs.takeGalleryStartPhoto(bob))
        // "▶" is the play control for the uploaded song.
        until { shows("My band") && shows("▶") }
    }

    @Test
    fun `GR3 the peer's presence shows live in the private chat's info`() {
        val chat = privateWithBob()
        val bobToken = signIn("bob").accessToken
        signIn("ann")
        // Ann's own socket, with presence allowed, so the server counts her online and can push
        // Bob's presence to her.
        graph.webSocketClient().apply { presenceAllowed = true }.connect(graph.tokenStorage().peekAccessToken()!!)
        screen(chat, "private")
        // The info's loads have ended (only the two WebSocket collectors run): a load answered before Bob
        // came online, landing after his presence, would put him offline again.
        val jobs = vm!!.viewModelScope.coroutineContext[Job]!!
        // isOnline(ann) confirms her socket reached the server before Bob connects.
        until { shows("был(а) недавно") && server.store.hub.isOnline(ann) && jobs.children.count { it.isActive } == 2 }
        // Bob connects as a separate client with his token in the query, which makes the server
        // count him online.
        val bobSocket = OkHttpClient().newWebSocket(Request.Builder().url("${BackendUrl.ws}?token=$bobToken").build(), object : WebSocketListener() {})
        until { shows("в сети") }
        // Code 1000 is a normal close; after it Bob's last-seen label turns to "just now".
        bobSocket.close(1000, null)
        until { shows("был(а) только что") }
    }

    @Test
    fun `GR10 a channel's info shows its invite link to copy and share`() {
        val channel = runBlocking { graph.chatRepository().createChannelChat("News", listOf(bob), null, null).getOrThrow() }
        // createChannelChat returns the channel with its invite link already set.
        val link = channel.inviteLink!!
        screen(channel.id, "channel")
        until { shows(link) }
        compose.onNodeWithText("Копировать").performClick()
        until { shows("Приглашительная ссылка скопирована") }
        assertEquals(link, clipboard().primaryClip!!.getItemAt(0).text.toString())
        compose.onNodeWithText("Поделиться").performClick()
        // nextStartedActivity takes the share intent off Robolectric's queue; its EXTRA_TEXT
        // carries the link.
        assertEquals(link, shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun `GR10 a group's rotated invite link shows in its info`() {
        val group = team()
        screen(group, "group")
        until { shows("Cyd") }
        scrollTo("Пересоздать ссылку")
        // The first tap opens a confirmation and the second confirms it.
        compose.onNodeWithText("Пересоздать ссылку").performClick()
        compose.onNodeWithText("Перегенерировать").performClick()
        // Polls the server until the group has a link, then reads that link to look for it on
        // screen.
        until { runBlocking { api.getChat(group) }.inviteLink != null }
        val link = runBlocking { api.getChat(group) }.inviteLink!!
        until { shows(link) }
    }

    @Test
    fun `GR4 the info's shared media splits into tabs and opens by the server's address`() {
        val chat = privateWithBob()
        runBlocking {
            // An image with an empty body and a file message, one per tab, which gives the counts
            // 1 and 1.
            api.sendMessage(chat, SendMessageRequest("", type = "image", mediaUrl = "/uploads/p.jpg"))
            api.sendMessage(chat, SendMessageRequest("notes.pdf", type = "file", mediaUrl = "/uploads/notes.pdf"))
        }
        var opened: Long? = null
        screen(chat, "private", onOpenGallery = { id, _ -> opened = id })
        // Waiting for sharedMediaLoading to fall keeps the tab counts from being read mid-load.
        until { shows("Bob") && !vm!!.sharedMediaLoading.value }
        scrollTo("Все медиа")
        until { shows("Фото 1") && shows("Файлы 1") }
        compose.onNodeWithText("Файлы 1").performClick()
        compose.onNodeWithText("notes.pdf").performClick()
        // The relative mediaUrl is resolved against the server's base, so "/uploads/notes.pdf"
        // opens as baseUrl plus that path.
        assertEquals("${server.baseUrl}/uploads/notes.pdf", shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.dataString)
        // «Все медиа» opens the peer's gallery, not the one of the user whose id is the chat's.
        compose.onNodeWithText("Все медиа").performClick()
        assertEquals(bob, opened)
    }

    @Test
    fun `GR6 the owner removes a member through the member menu`() {
        val group = team()
        screen(group, "group")
        until { shows("Cyd") }
        // Tapping a member opens the member menu that holds the remove action.
        compose.onNodeWithText("Cyd").performClick()
        compose.onNodeWithText("Удалить из группы").performClick()
        until { runBlocking { api.getChat(group) }.members.none { it.id == cyd } }
    }

    @Test
    fun `GR15 a member leaves the group after confirming and the screen closes`() {
        val group = team()
        // Bob, a plain member, leaves the group that Ann created.
        signIn("bob")
        var left = false
        screen(group, "group", onLeft = { left = true })
        until { shows("Team") }
        scrollTo("Покинуть группу")
        compose.onNodeWithText("Покинуть группу").performClick()
        compose.onNodeWithText("Выйти").performClick()
        until { left }
        // Read as Bob, the chat list no longer holds the group.
        assertTrue(runBlocking { api.getChats() }.none { it.id == group })
    }

    @Test
    fun `GR19 the export row shares the chat as a text file`() {
        val group = team()
        runBlocking { graph.chatRepository().sendMessage(group, "hello").getOrThrow() }
        screen(group, "group")
        until { shows("Cyd") }
        scrollTo("Экспорт чата")
        // FileProvider keeps the roots it first read for the process; each test has its own cache directory.
        FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.let { (it.get(null) as MutableMap<*, *>).clear() }
        compose.onNodeWithText("Экспорт чата").performClick()
        compose.waitForIdle()
        var shared: Intent? = null
        // nextStartedActivity removes the intent it returns, so the intent is kept in shared on
        // the round it first appears.
        until { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity?.also { shared = it } != null }
        assertEquals(Intent.ACTION_SEND, shared!!.action)
        // single() requires exactly one export file in this test's cache directory.
        val file = File(RuntimeEnvironment.getApplication().cacheDir, "exports").listFiles()!!.single()
        // The export writes a message as the sender's name and its body, here "Ann: hello".
        assertTrue(file.readText().contains("Ann: hello"))
    }

    @Test
    fun `GR17 blocks the user from the private chat's info`() {
        screen(privateWithBob(), "private")
        until { shows("Bob") }
        scrollTo("Заблокировать")
        compose.onNodeWithText("Заблокировать").performClick()
        until { shows("Разблокировать") }
        // The block lands on the server, in Ann's block list.
        assertEquals(listOf(bob), runBlocking { api.getBlockedUsers() }.map { it.id })
    }

    @Test
    fun `GS8 sends a catalog gift through GiftSendSheet from the info screen`() {
        screen(privateWithBob(), "private")
        until { shows("Отправить подарок") }
        compose.onNodeWithText("Отправить подарок").performClick()
        until { shows("Роза") }
        compose.onNodeWithText("Роза").performClick()
        // Once the sheet is open, two nodes carry this text; onLast takes the later one in the
        // tree, the sheet's send button.
        compose.onAllNodesWithText("Отправить подарок").onLast().performClick()
        until { shows("🌹 Роза — подарок отправлен: Bob") }
        signIn("bob")
        // Bob signs in to read the gifts he received; "rose" is the catalog key behind the name
        // shown.
        assertEquals(listOf("rose"), runBlocking { api.myGifts() }.gifts.map { it.giftKey })
    }

    @Test
    fun `GS9 pins one of my gifts in my gift gallery`() {
        signIn("bob")
        // Bob sends Ann a gift, so she has one to pin.
        runBlocking { api.sendGift(SendGiftRequest(ann, "rose")) }
        signIn("ann")
        // isSelf = true renders Ann's own gallery, where tapping a gift pins it to her profile.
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
        // Ann pins her only gift, so it appears on her showcase.
        runBlocking { api.pinGift(PinGiftRequest(api.myGifts().gifts.single().id)) }
        // Cyd looks at Ann's showcase as a third user.
        signIn("cyd")
        var openedAll = false
        compose.setContent { QchatTheme { ProfileGiftShowcaseSection(ann, onOpenAll = { openedAll = true }) } }
        // "Все (1)" counts the one pinned gift.
        until { shows("Роза") && shows("Все (1)") }
        compose.onNodeWithText("Все (1)").performClick()
        assertTrue(openedAll)
    }
}
