/*
 * Drives the chats tab under Robolectric against a StubServer started fresh for each test. setUp
 * registers Bob, Cat and a moderator, then Ann, and creates Ann's two private chats with one
 * message each. Tests either render ChatsScreen through show(), which records each navigation
 * callback in opened, or drive a bare ChatsViewModel through loaded(). Both paths add the view
 * model to vms, so tearDown can wait out its loads and cancel it. Other users act through callAs
 * with their own tokens, while until, await and has poll the main looper or the compose tree for
 * the expected effect.
 */
package com.wellalix.app.ui.chats

import com.wellalix.app.data.local.SettingsStoreDrain
import android.os.Looper
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import com.wellalix.app.data.api.BackendUrl
import com.wellalix.app.data.local.AppLanguage
import androidx.compose.material3.SwipeToDismissBoxValue
import androidx.compose.runtime.mutableStateOf
import com.wellalix.app.data.local.ChatAppearancePrefs
import com.wellalix.app.data.model.ChatDto
import com.wellalix.app.data.model.SendGiftRequest
import com.wellalix.app.ui.gifts.PinnedGiftsCache
import com.wellalix.app.ui.stars.StarsBalanceStore
import com.wellalix.app.data.model.TypingEvent
import com.wellalix.app.data.ws.UserPresenceEvent
import com.wellalix.app.data.model.UserDto
import com.wellalix.app.di.DataTestComponent
import com.wellalix.app.ui.ChatNavArgs
import com.wellalix.app.ui.i18n.ProvideL10n
import com.wellalix.app.ui.theme.QchatTheme
import com.wellalix.stubserver.StubServer
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The chats tab (jobs C1–C16) with ChatsViewModel built as its Hilt factory builds it, against the
 * replacement server: Ann is signed in and has private chats with Bob and Cat.
 */
@RunWith(RobolectricTestRunner::class)
class ChatsScreenTest {
    @get:Rule(order = -1)
    val drain = SettingsStoreDrain()
    @get:Rule
    val compose = createComposeRule()

    private lateinit var server: StubServer
    private lateinit var graph: DataTestComponent
    /**
     * Bob's access token from his registration, kept so callAs can act as Bob while the graph
     * stays signed in as Ann.
     */
    private lateinit var bobToken: String
    /**
     * The moderator's token, which reaches the moderator endpoints once makeModerator has raised
     * that account.
     */
    private lateinit var modToken: String
    private lateinit var bob: UserDto
    /**
     * Ann's user id, used to check her WebSocket presence on the server and to address moderator
     * calls; it stays 0 until setUp sets it.
     */
    private var annId = 0L
    /**
     * Ids of Ann's two chats; they stay 0 until setUp creates them.
     */
    private var bobChat = 0L
    private var catChat = 0L
    /**
     * Each navigation callback of the rendered screen appends one list that starts with its kind,
     * e.g. a tap on Bob's row adds ["chat", bobChat, "Bob", "private"], so tests compare whole
     * calls.
     */
    private val opened = mutableListOf<List<Any?>>()
    /**
     * One client for every callAs; it holds no token, and each request sets its own Authorization
     * header.
     */
    private val http = OkHttpClient()

    @Before
    fun setUp() = runBlocking {
        // Each test gets a new server, so users and chats start empty.
        server = StubServer.start()
        // The backend address is pointed at this server before the graph is built and before any
        // repository call is made.
        BackendUrl.base = server.baseUrl
        graph = DataTestComponent.create(RuntimeEnvironment.getApplication())
        val auth = graph.authRepository()
        val bobAuth = auth.register("bob@test.example", "secret1", "Bob", "bob").getOrThrow()
        bob = bobAuth.user
        bobToken = bobAuth.accessToken
        val cat = auth.register("cat@test.example", "secret1", "Cat", "cat").getOrThrow().user
        val mod = auth.register("mod@test.example", "secret1", "Mod", "mod").getOrThrow()
        server.makeModerator(mod.user.id)
        modToken = mod.accessToken
        // Ann registers last, which leaves her signed in: the chats and messages below are created
        // as her.
        annId = auth.register("ann@test.example", "secret1", "Ann", "ann").getOrThrow().user.id
        val repo = graph.chatRepository()
        bobChat = repo.createChat(userId = bob.id).getOrThrow().id
        repo.sendMessage(bobChat, "hi bob").getOrThrow()
        catChat = repo.createChat(userId = cat.id).getOrThrow().id
        repo.sendMessage(catChat, "hi cat").getOrThrow()
        // runBlocking returns its block's last value, so Unit makes setUp return Unit as a JUnit
        // method must; without it, setUp would return sendMessage's result.
        Unit
    }

    /**
     * Room and DataStore outlive a test in this process: a test ends only once its loads (also the
     * one a WebSocket reconnect starts) have been quiet for a while, and its view models stop.
     */
    @After
    fun tearDown() {
        // The socket is disconnected first, so no further pushes start loads while the loop below
        // waits.
        graph.webSocketClient().disconnect()
        // quiet counts polls in a row with no view model loading; any load resets it to 0, and 16
        // quiet polls in a row (at least 320 ms with the 20 ms sleep) end the wait.
        var quiet = 0
        // runCatching lets a timeout of until pass, so the scopes are still cancelled and the
        // server still stopped.
        runCatching { until { if (vms.any { it.loading.value }) quiet = 0 else quiet++; quiet > 15 } }
        // Cancelling each scope stops coroutines that would otherwise go on writing to Room or
        // DataStore after the test.
        vms.forEach { it.viewModelScope.cancel() }
        server.stop()
    }

    /** A request as another user (Bob or the moderator), with that user's token. */
    private fun callAs(token: String, method: String, path: String, json: String? = null): String {
        // A call without json sends no body, as the GET calls here do.
        val body = json?.toRequestBody("application/json".toMediaType())
        // path is relative to /api/: "chats/5/messages" becomes {baseUrl}/api/chats/5/messages,
        // sent with the given user's bearer token.
        val req = Request.Builder().url("${server.baseUrl}/api/$path").header("Authorization", "Bearer $token")
            .method(method, body).build()
        // A non-2xx answer fails the test with the path and status code, e.g. "statuses: 401"; use
        // closes the response once its body is read.
        return http.newCall(req).execute().use { check(it.isSuccessful) { "$path: ${it.code}" }; it.body!!.string() }
    }

    /**
     * Every view model made for a test, so tearDown can watch their loading flags and cancel their
     * scopes.
     */
    private val vms = mutableListOf<ChatsViewModel>()

    /**
     * Built by hand from the graph's collaborators, in the order its constructor takes them.
     */
    private fun viewModel() = ChatsViewModel(
        graph.chatRepository(), graph.authRepository(), graph.webSocketClient(), graph.tokenStorage(), graph.api(),
        RuntimeEnvironment.getApplication(),
    ).also { vms += it }

    /**
     * Renders the tab in Russian under the app theme, with every callback appending to opened;
     * tests therefore look for Russian labels.
     */
    private fun show(vm: ChatsViewModel = viewModel()): ChatsViewModel {
        compose.setContent {
            QchatTheme {
                ProvideL10n(AppLanguage.RU) {
                    ChatsScreen(
                        onChatClick = { id, title, type -> opened += listOf("chat", id, title, type) },
                        onChatInfoClick = { id, title, type, avatar -> opened += listOf("info", id, title, type, avatar) },
                        onOpenContacts = { opened += listOf("contacts") },
                        onCreateGroup = { opened += listOf("group") },
                        onCreateChannel = { opened += listOf("channel") },
                        onStoryClick = { id, name -> opened += listOf("story", id, name) },
                        onCreateStory = { opened += listOf("createStory") },
                        onOpenFavorites = { opened += listOf("favorites") },
                        onOpenWallet = { opened += listOf("wallet") },
                        isTabVisible = true,
                        selfAvatarUrl = null,
                        selfAvatarFrame = null,
                        selfDisplayName = "Мои",
                        viewModel = vm,
                    )
                }
            }
        }
        // The first load starts only after setContent, with the screen already holding vm.
        vm.loadChats()
        return vm
    }

    /**
     * Polls cond and drains the main looper between checks so that posted work runs; each round
     * sleeps 20 ms, and after 10 s check throws IllegalStateException("timed out").
     */
    private fun until(cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    private fun await(text: String) = compose.waitUntil(10_000) { has(text) }
    /**
     * Matches by substring on each node's text, so a label inside a longer preview also counts.
     */
    private fun has(text: String) = compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    /**
     * Reads Ann's chats from the server itself, not through the view model, to check what the
     * screen's actions changed there.
     */
    private fun serverChats(): List<ChatDto> = runBlocking { graph.api().getChats() }
    /**
     * A long-press opens a row's menu, which C6 to C9 use.
     */
    private fun longPress(text: String) = compose.onNodeWithText(text).performTouchInput { longClick() }

    @Test
    fun `C1 loads the chat list from the server and keeps it in the cache`() {
        show()
        await("hi bob")
        await("hi cat")
        // The cache must hold exactly the two server chats once both previews show.
        assertEquals(setOf(bobChat, catChat), runBlocking { graph.chatRepository().getCachedChats() }.map { it.id }.toSet())
    }

    @Test
    fun `a failing request shows its error over the cached list`() {
        loaded() // the list, and with it the cache, from the server
        // With the server down, the new view model can show only what loaded() put in the cache.
        server.stop()
        val vm = show()
        until { vm.error.value != null }
        // The error text itself must be on screen, not only in vm.error.
        await(vm.error.value!!)
        assertTrue(has("hi bob") && has("hi cat"))
    }

    @Test
    fun `a user without chats sees the empty list`() {
        // Registering Dan signs him in, and he has no chats.
        runBlocking { graph.authRepository().register("dan@test.example", "secret1", "Dan", "dan").getOrThrow() }
        show()
        await("Нет чатов")
    }

    @Test
    fun `C2 opens a chat with its avatar and last message handed on`() {
        show()
        await("hi bob")
        // Tapping the title opens the chat itself, not its info.
        compose.onNodeWithText("Bob").performClick()
        until { opened.isNotEmpty() }
        assertEquals(listOf("chat", bobChat, "Bob", "private"), opened.single())
        // ChatNavArgs keeps the row's last message for the chat screen, keyed by chat id.
        assertEquals("hi bob", ChatNavArgs.lastMessage(bobChat)?.body)
    }

    @Test
    fun `C3 opens chat info from the avatar`() {
        show()
        await("hi cat")
        // Cat has no avatar image, so her avatar is found by the text "C"; the info callback gets
        // a null avatar.
        compose.onNodeWithText("C").performClick()
        until { opened.isNotEmpty() }
        assertEquals(listOf("info", catChat, "Cat", "private", null), opened.single())
    }

    @Test
    fun `C4 a message over the WebSocket updates its row`() {
        // presenceAllowed is set before connect, and the socket uses Ann's stored token.
        graph.webSocketClient().apply { presenceAllowed = true }.connect(graph.tokenStorage().peekAccessToken()!!)
        show()
        await("hi bob")
        // Bob sends only once the server's hub has Ann online, so the push reaches her socket.
        until { server.store.hub.isOnline(annId) }
        callAs(bobToken, "POST", "chats/$bobChat/messages", """{"body":"news from bob"}""")
        await("news from bob")
        // A node whose text is exactly "1" is the unread counter that Bob's new message adds.
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("1")).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun `C5 the stories strip opens a user's story and the own story editor`() {
        // Bob's text status puts him in the stories strip.
        callAs(bobToken, "POST", "statuses", """{"type":"text","content":"bob's day"}""")
        val vm = show()
        until { vm.readyStatusIds.value.isNotEmpty() }
        // The first "Bob" node is the one tapped; the check below relies on the strip coming
        // before the chat row.
        compose.onAllNodesWithText("Bob")[0].performClick()
        until { opened.isNotEmpty() }
        // The story callback gets Bob's id and username, not his display name.
        assertEquals(listOf("story", bob.id, "bob"), opened.single())
        // The own entry, labelled with selfDisplayName, opens the story editor.
        compose.onNodeWithText("Мои").performClick()
        until { opened.size == 2 }
        assertEquals(listOf("createStory"), opened.last())
    }

    @Test
    fun `C6 pins a chat from its menu`() {
        show()
        await("hi bob")
        longPress("Bob")
        compose.onNodeWithText("Закрепить").performClick()
        // The pin must reach the server as well as the row's icon.
        until { serverChats().first { it.id == bobChat }.isPinned }
        until { hasPinIcon() }
    }

    private fun hasPinIcon() = compose.onAllNodes(androidx.compose.ui.test.hasContentDescription("Закреплён")).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun `C7 archives a chat and shows it under the archive`() {
        val vm = show()
        await("hi cat")
        longPress("Cat")
        compose.onNodeWithText("В архив").performClick()
        until { serverChats().first { it.id == catChat }.isArchived }
        compose.waitUntil(10_000) { !has("hi cat") }
        // The archive entry lists the archived chats, where Cat's chat shows again.
        compose.onNodeWithText("Архив").performClick()
        await("hi cat")
        longPress("Cat")
        compose.onNodeWithText("Разархивировать").performClick()
        // Unarchiving must reach both the server and the view model's archived set.
        until { !serverChats().first { it.id == catChat }.isArchived && catChat !in vm.archivedChatIds.value }
    }

    @Test
    fun `C8 deletes a chat after the confirmation`() {
        show()
        await("hi cat")
        longPress("Cat")
        compose.onNodeWithText("Удалить").performClick()
        compose.onNodeWithText("Только у меня").performClick()
        until { serverChats().none { it.id == catChat } }
        compose.waitUntil(10_000) { !has("hi cat") }
    }

    @Test
    fun `C9 mutes a chat from the list through the mute sheet`() {
        show()
        await("hi bob")
        longPress("Bob")
        compose.onNodeWithText("Без звука").performClick()
        // A one-hour mute; the test checks only that the server's mutedUntil is set.
        compose.onNodeWithText("На 1 час").performClick()
        until { serverChats().first { it.id == bobChat }.mutedUntil != null }
        until { hasMuteIcon() }
    }

    private fun hasMuteIcon() = compose.onAllNodes(androidx.compose.ui.test.hasContentDescription("Без звука")).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun `C10 creates a folder with a chat, filters by it and deletes it`() {
        show()
        await("hi cat")
        compose.onNodeWithContentDescription("Новая папка").performClick()
        // The name field is the node that accepts text and shows "Название".
        compose.onNode(hasSetTextAction() and hasText("Название")).performTextInput("Work")
        compose.onNodeWithText("cat").performClick()
        await("Выбрано: 1")
        compose.onNodeWithText("Создать").performClick()
        // The server must hold a single folder that contains only Cat's chat.
        until { runBlocking { graph.api().getFolders() }.singleOrNull()?.chatIds == listOf(catChat) }
        await("Work")
        compose.onNodeWithText("Work").performClick()
        // Filtering by the folder hides Bob's chat and keeps Cat's.
        compose.waitUntil(10_000) { !has("hi bob") }
        assertTrue(has("hi cat"))
        // A long-press on the folder chip opens its delete entry, which "Удалить" then confirms.
        compose.onNodeWithText("Work").performTouchInput { longClick() }
        compose.onNodeWithText("Удалить папку").performClick()
        compose.onNodeWithText("Удалить").performClick()
        until { runBlocking { graph.api().getFolders() }.isEmpty() }
        // With no folders left, the full list shows again.
        await("hi bob")
    }

    @Test
    fun `C11 filters the list inline`() {
        show()
        await("hi bob")
        compose.onNodeWithContentDescription("Поиск").performClick()
        // "ca" matches Cat but not Bob.
        compose.onNodeWithText("Поиск чатов").performTextInput("ca")
        compose.waitUntil(10_000) { !has("hi bob") }
        assertTrue(has("hi cat"))
        compose.onNodeWithContentDescription("Закрыть поиск").performClick()
        await("hi bob")
    }

    @Test
    fun `C12 the new-chat menu opens group, channel and search`() {
        show()
        // Each round opens the new-chat menu again, and the callback it picks must be the last one
        // recorded.
        for ((label, job) in listOf("Группа" to "group", "Канал" to "channel", "Личный чат" to "contacts")) {
            compose.onNodeWithContentDescription("Написать").performClick()
            compose.onNodeWithText(label).performClick()
            until { opened.lastOrNull() == listOf(job) }
        }
    }

    @Test
    fun `C13 the wallet chip opens the wallet and the stars chip the stars sheet`() {
        // The moderator credits Ann 777 stars and 2 USDT of wallet balance before the screen
        // loads.
        callAs(modToken, "POST", "moderator/users/$annId/stars", """{"delta":777}""")
        callAs(modToken, "POST", "moderator/users/$annId/qpay-balance", """{"deltaUsdt":2}""")
        show()
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Баланс 190 ₽").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Баланс 190 ₽").performClick()
        until { opened.lastOrNull() == listOf("wallet") }
        compose.waitUntil(10_000) { compose.onAllNodesWithText("777").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("777").performClick()
        await("Звёзды")
        // StarsBalanceStore is read without an instance and outlives the screen, so its sheet is
        // dismissed and the test waits until it is gone.
        assertTrue(StarsBalanceStore.sheetOpen.value)
        StarsBalanceStore.requestDismissSheet()
        compose.waitUntil(10_000) { !has("Звёзды") }
    }

    @Test
    fun `the list load fetches the pinned gifts of private chat peers`() {
        // PinnedGiftsCache is cleared first, so the value checked below can only come from this
        // load.
        PinnedGiftsCache.clear()
        // Ann sends Bob a "rose" gift, and Bob pins it with his own token.
        val gift = runBlocking { graph.api().sendGift(SendGiftRequest(bob.id, "rose")) }.gift.id
        callAs(bobToken, "PUT", "gifts/pin", """{"giftId":$gift}""")
        loaded()
        // The list load must cache Bob's pinned gift under his user id.
        until { PinnedGiftsCache.get(bob.id) == "rose" }
    }

    @Test
    fun `C14 shows the server announcement and sends a reply to it`() {
        // The announcement goes to all users as a popup, so Ann sees it when the list loads.
        callAs(modToken, "POST", "moderator/announce", """{"text":"Maintenance tonight","audience":"all","asPopup":true}""")
        show()
        await("Maintenance tonight")
        compose.onNodeWithText("Написать ответ…").performTextInput("thanks")
        compose.onNodeWithText("Ответить").performClick()
        compose.waitUntil(10_000) { !has("Maintenance tonight") }
        // The id is cut from the raw JSON as the text after the first "id":" up to the next quote,
        // e.g. [{"id":"a7",...}] gives a7.
        val id = callAs(modToken, "GET", "moderator/announce/list").substringAfter("\"id\":\"").substringBefore("\"")
        // The reply reaches the server asynchronously, so its replies are polled.
        until { callAs(modToken, "GET", "moderator/announce/$id/replies").contains("thanks") }
    }

    @Test
    fun `C15 the wordmark says connecting until the WebSocket is up`() {
        show()
        // With no socket connected, the wordmark shows the connecting label.
        await("Соединение…")
        graph.webSocketClient().apply { presenceAllowed = true }.connect(graph.tokenStorage().peekAccessToken()!!)
        compose.waitUntil(10_000) { !has("Соединение…") }
    }

    @Test
    fun `C16 opens saved messages from the list`() {
        show()
        compose.onNodeWithContentDescription("Избранное").performClick()
        until { opened.lastOrNull() == listOf("favorites") }
    }

    /**
     * Runs a view model with no UI; waiting for both chats and a non-zero currentUserId gives the
     * direct event tests members and Ann's id to compare.
     */
    private fun loaded(): ChatsViewModel {
        val vm = viewModel()
        vm.loadChats()
        until { vm.chats.value.size == 2 && vm.currentUserId.value != 0L }
        return vm
    }

    @Test
    fun `typing labels name the activity, skip the user's own echo and go on stop`() {
        val vm = loaded()
        // Events reach vm through the collector's emit, not through the socket.
        val typing = TypingEventCollector(vm)
        runBlocking {
            typing.emit(TypingEvent(bobChat, bob.id, isTyping = true, activity = "voice"))
            // An event from Ann herself, in Cat's chat, must add no label.
            typing.emit(TypingEvent(catChat, vm.currentUserId.value, isTyping = true))
        }
        // The voice activity gives the recording label, keyed by chat id.
        assertEquals(mapOf(bobChat to "записывает голосовое…"), vm.typingLabels.value)
        runBlocking { typing.emit(TypingEvent(bobChat, bob.id, isTyping = false)) }
        assertTrue(vm.typingLabels.value.isEmpty())
    }

    @Test
    fun `presence keeps the newer last-seen and always takes the online flag`() {
        val vm = loaded()
        val presence = PresenceCollector(vm)
        fun bobInList() = vm.chats.value.first { it.id == bobChat }.members.first { it.id == bob.id }
        // Offline with the later last-seen comes first, then online with an earlier one: lastSeen
        // keeps the later value while isOnline follows the latest event.
        runBlocking { presence.emit(UserPresenceEvent(bob.id, isOnline = false, lastSeen = "2030-01-02T10:00:00Z")) }
        runBlocking { presence.emit(UserPresenceEvent(bob.id, isOnline = true, lastSeen = "2030-01-01T10:00:00Z")) }
        assertEquals("2030-01-02T10:00:00Z", bobInList().lastSeen)
        assertTrue(bobInList().isOnline)
    }

    @Test
    fun `a swipe runs the action the chat-list setting names and never dismisses the row`() {
        val vm = loaded()
        val chat = vm.chats.value.first { it.id == catChat }
        // Per the checks below, swipeAction 1 pins, 3 archives, and 2 asks for confirmation on
        // EndToStart only.
        val setting = mutableStateOf(ChatAppearancePrefs(swipeAction = 1))
        val chatForAction = mutableStateOf<ChatDto?>(null)
        val confirm = mutableStateOf(false)
        // The archived ids go in as a State that reads the flow on every access.
        val swipe = DismissConfirmHandler(vm, chat, setting, chatForAction, confirm, vm.archivedChatIds.collectAsStateForTest())
        // The handler returns false, so the row is never dismissed.
        assertFalse(swipe(SwipeToDismissBoxValue.EndToStart))
        until { serverChats().first { it.id == catChat }.isPinned && catChat in vm.pinnedChatIds.value }
        setting.value = ChatAppearancePrefs(swipeAction = 3)
        swipe(SwipeToDismissBoxValue.EndToStart)
        until { serverChats().first { it.id == catChat }.isArchived && catChat in vm.archivedChatIds.value }
        setting.value = ChatAppearancePrefs(swipeAction = 2)
        swipe(SwipeToDismissBoxValue.StartToEnd)
        // Under setting 2, StartToEnd leaves the confirmation closed.
        assertFalse(confirm.value)
        swipe(SwipeToDismissBoxValue.EndToStart)
        // EndToStart under setting 2 opens the confirmation for this chat.
        assertTrue(confirm.value && chatForAction.value == chat)
    }

    /**
     * A State whose value reads the StateFlow's current value on each access; nothing collects the
     * flow, so it serves plain reads outside composition.
     */
    private fun <T> kotlinx.coroutines.flow.StateFlow<T>.collectAsStateForTest(): androidx.compose.runtime.State<T> =
        object : androidx.compose.runtime.State<T> { override val value: T get() = this@collectAsStateForTest.value }
}
