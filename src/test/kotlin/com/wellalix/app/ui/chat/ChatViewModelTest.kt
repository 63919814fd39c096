/*
 * Builds ChatViewModel through its generated factory, from the data-layer test component, against
 * a fresh StubServer for each test. Bob, Cat and Ann register in that order. The tests act as Ann
 * through the component, while Bob's side goes over plain OkHttp with his captured token. Each
 * test opens a view model, drives it from Ann's or Bob's side, and polls with until. until idles
 * the main looper between checks, so posted work and state updates run. Every view model made goes
 * into vms, so tearDown can wait for its loads to settle and cancel its scope before the server
 * stops.
 */
package com.wellalix.app.ui.chat

import android.os.Looper
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import com.wellalix.app.data.api.BackendUrl
import com.wellalix.app.data.local.AppPreferences
import com.wellalix.app.data.local.SettingsStoreDrain
import com.wellalix.app.data.model.ChatDto
import com.wellalix.app.data.model.MessageDto
import com.wellalix.app.di.DataTestComponent
import com.wellalix.stubserver.StubServer
import java.time.Instant
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The conversation's view model (jobs CH1–CH18) built as its Hilt factory builds it, against the
 * replacement server: Ann is signed in and chats with Bob, whose side goes straight to the server.
 */
@RunWith(RobolectricTestRunner::class)
class ChatViewModelTest {
    /**
     * Order -1 puts the settings drain outside any other rule.
     */
    @get:Rule(order = -1)
    val drain = SettingsStoreDrain()

    private lateinit var server: StubServer
    private lateinit var graph: DataTestComponent
    private lateinit var bobToken: String
    /**
     * The ids stay 0 until setUp fills them from the registrations and the created chats.
     */
    private var annId = 0L
    private var bobId = 0L
    private var bobChat = 0L
    private var catChat = 0L
    private val http = OkHttpClient()
    private val json = Json { ignoreUnknownKeys = true }
    /**
     * Every view model made by viewModel is kept here, for tearDown.
     */
    private val vms = mutableListOf<ChatViewModel>()

    @Before
    fun setUp() = runBlocking {
        // Each test gets its own server, so no users or messages carry over.
        server = StubServer.start()
        // The backend base is set before the graph is built, and it points at this test's server.
        BackendUrl.base = server.baseUrl
        graph = DataTestComponent.create(RuntimeEnvironment.getApplication())
        val auth = graph.authRepository()
        val bob = auth.register("bob@test.example", "secret1", "Bob", "bob").getOrThrow()
        bobId = bob.user.id
        bobToken = bob.accessToken
        val cat = auth.register("cat@test.example", "secret1", "Cat", "cat").getOrThrow().user
        annId = auth.register("ann@test.example", "secret1", "Ann", "ann").getOrThrow().user.id
        // Ann's repository creates the direct chats with Bob and with Cat. Their ids are the
        // defaults the helpers use.
        bobChat = graph.chatRepository().createChat(userId = bobId).getOrThrow().id
        catChat = graph.chatRepository().createChat(userId = cat.id).getOrThrow().id
    }

    /**
     * Room outlives a test in this process: a test ends only once its view models' loads (also one
     * a WebSocket reconnect starts) have been quiet for a while, then they stop.
     */
    @After
    fun tearDown() {
        // The socket is closed first, so no further live events arrive while the loads are being
        // waited out.
        graph.webSocketClient().disconnect()
        var quiet = 0
        // A poll with a load running resets the count. 16 quiet polls in a row, each at least a 20
        // ms sleep, end the wait. runCatching swallows the 10 s timeout, so teardown still
        // finishes.
        runCatching { until { if (vms.any { it.loading.value || it.loadingOlder.value }) quiet = 0 else quiet++; quiet > 15 } }
        // Cancelling each scope stops its coroutines. The final idle runs whatever they posted
        // before the server goes away.
        vms.forEach { it.viewModelScope.cancel() }
        shadowOf(Looper.getMainLooper()).idle()
        server.stop()
    }

    /**
     * The arguments are positional and must follow the factory's order. The chat id goes in
     * through the SavedStateHandle key chatId.
     */
    private fun viewModel(chatId: Long = bobChat) = ChatViewModel_Factory.newInstance(
        SavedStateHandle(mapOf("chatId" to chatId)), graph.chatRepository(), graph.authRepository(), graph.api(),
        graph.webSocketClient(), graph.tokenStorage(), graph.appUpdateManager(), graph.mediaDownloadManager(),
        graph.mediaGallerySaver(), RuntimeEnvironment.getApplication(),
    ).also { vms += it }

    /** A view model whose first load is done: the list shows (cache or server), then the server's answer lands. */
    private fun opened(chatId: Long = bobChat) = viewModel(chatId).also { vm ->
        until { !vm.loading.value }
        // After the first load ends, the looper keeps being idled for another 300 ms, so the
        // server's answer can replace the cached list.
        val end = System.currentTimeMillis() + 300
        until { System.currentTimeMillis() > end }
    }

    /**
     * Checks the condition first, then fails after 10 s. Between checks it idles the main looper
     * and sleeps 20 ms.
     */
    private fun until(cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /** Ann's WebSocket, up once the server holds it. */
    private fun online() {
        // Presence is allowed before connecting, so the server marks Ann online. The wait then
        // holds until the hub sees her.
        graph.webSocketClient().apply { presenceAllowed = true }.connect(graph.tokenStorage().peekAccessToken()!!)
        until { server.store.hub.isOnline(annId) }
    }

    private fun bobCall(method: String, path: String, body: String? = null): String {
        val req = Request.Builder().url("${server.baseUrl}/api/$path").header("Authorization", "Bearer $bobToken")
            .method(method, body?.toRequestBody("application/json".toMediaType())).build()
        // Any non-2xx answer fails the test with the path and status code. The body is returned as
        // raw JSON for the caller to decode.
        return http.newCall(req).execute().use { check(it.isSuccessful) { "$path: ${it.code}" }; it.body!!.string() }
    }

    private fun bobSends(text: String, chatId: Long = bobChat): MessageDto =
        json.decodeFromString(bobCall("POST", "chats/$chatId/messages", """{"body":"$text"}"""))

    private fun bobSees(chatId: Long = bobChat): List<MessageDto> = json.decodeFromString(bobCall("GET", "chats/$chatId/messages"))

    /**
     * Reads the server through the API directly, not the view model or the cache.
     */
    private fun annSees(chatId: Long = bobChat): List<MessageDto> = runBlocking { graph.api().getMessages(chatId) }

    private fun annSends(text: String): MessageDto = runBlocking { graph.chatRepository().sendMessage(bobChat, text).getOrThrow() }

    private fun ChatViewModel.bodies() = messages.value.map { it.body }

    /** Sent and answered: no optimistic copy left. */
    private fun ChatViewModel.settled() = pendingIds.value.isEmpty() && messages.value.none { it.id < 0 }

    @Test
    fun `CH1 opens a chat with its history and pages back to older messages`() {
        // 55 messages against a first page of 50: the opened list holds the newest 50, ending at
        // m54.
        repeat(55) { bobSends("m$it") }
        val vm = opened()
        until { vm.messages.value.size == 50 }
        assertEquals("m54", vm.messages.value.last().body)
        vm.loadOlderMessages()
        until { vm.messages.value.size == 55 }
        // After paging back, all 55 are in ascending order, and the cache holds them all.
        assertEquals((0 until 55).map { "m$it" }, vm.bodies())
        assertEquals(55, runBlocking { graph.chatRepository().getCachedMessages(bobChat) }.size)
    }

    @Test
    fun `CH2 the peer's new and edited messages, typing and reads arrive live`() {
        // Live edits, typing and reads arrive only over the WebSocket, so Ann goes online before
        // the view model opens.
        online()
        val mine = annSends("did you get it?")
        val vm = opened()
        val m = bobSends("live one")
        until { "live one" in vm.bodies() }
        bobCall("PUT", "chats/$bobChat/messages/${m.id}", """{"body":"live one, edited"}""")
        until { "live one, edited" in vm.bodies() }
        // Bob's presence with activity text shows as typing in the view model.
        bobCall("POST", "chats/$bobChat/presence", """{"activity":"text","active":true}""")
        until { vm.typing.value }
        bobCall("POST", "chats/$bobChat/read", """{"messageId":${mine.id}}""")
        until { vm.messages.value.first { it.id == mine.id }.isRead }
    }

    @Test
    fun `a message the other side deletes leaves the chat`() {
        online()
        val m = bobSends("oops")
        val vm = opened()
        until { "oops" in vm.bodies() }
        bobCall("DELETE", "chats/$bobChat/messages/${m.id}?forEveryone=true")
        until { vm.messages.value.none { it.id == m.id } }
    }

    @Test
    fun `CH3 sends a text message`() {
        val vm = opened()
        // Surrounding spaces are trimmed: "  hello bob  " is stored and shown as "hello bob".
        vm.sendMessage("  hello bob  ")
        until { vm.settled() && "hello bob" in vm.bodies() }
        assertEquals(listOf("hello bob"), bobSees().map { it.body })
    }

    @Test
    fun `an empty message sends nothing`() {
        val vm = opened()
        vm.sendMessage("   ")
        // A single idle is enough, since a blank message should start no work at all.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(vm.messages.value.isEmpty() && vm.pendingIds.value.isEmpty())
        assertTrue(annSees().isEmpty())
    }

    @Test
    fun `CH5 a send the server refuses is marked failed and goes out on retry`() {
        // Bob blocks Ann so that the server refuses her sends.
        bobCall("POST", "users/$annId/block", "{}")
        val vm = opened()
        vm.sendMessage("let me in")
        until { vm.failedIds.value.isNotEmpty() }
        assertNotNull(vm.sendError.value)
        val tempId = vm.failedIds.value.single()
        vm.retryPending(tempId) // still refused: it is tried, and shows as failed again
        // The pending store counts each retry, so the retry above shows up as retries == 1.
        until { runBlocking { graph.chatRepository().pendingForChat(bobChat) }.single().retries == 1 }
        until { vm.failedIds.value == setOf(tempId) && vm.pendingIds.value.isEmpty() }
        // With the block lifted, the same temporary id is retried and goes through.
        bobCall("DELETE", "users/$annId/block")
        vm.retryPending(tempId)
        until { vm.failedIds.value.isEmpty() && vm.settled() }
        assertEquals(listOf("let me in"), vm.bodies())
        assertEquals(listOf("let me in"), bobSees().map { it.body })
    }

    @Test
    fun `a read receipt leaves my message that failed to send unread`() {
        online()
        val mine = annSends("did you get it?")
        bobCall("POST", "users/$annId/block", "{}")
        val vm = opened()
        vm.sendMessage("let me in")
        until { vm.failedIds.value.isNotEmpty() }
        bobCall("POST", "chats/$bobChat/read", """{"messageId":${mine.id}}""")
        until { vm.messages.value.first { it.id == mine.id }.isRead }
        // The receipt marks Ann's delivered message as read, but her failed message stays unread.
        assertFalse(vm.messages.value.first { it.body == "let me in" }.isRead)
    }

    @Test
    fun `CH6 replies to a message`() {
        val q = bobSends("question?")
        val vm = opened()
        vm.sendMessage("answer", replyToId = q.id)
        until { vm.settled() && "answer" in vm.bodies() }
        // The reply's replyToId must reach Bob's side unchanged.
        assertEquals(q.id, bobSees().first { it.body == "answer" }.replyToId)
    }

    @Test
    fun `CH7 edits an own message`() {
        val m = annSends("tpyo")
        val vm = opened()
        var result: Pair<Boolean, String>? = null
        vm.editMessage(m.id, "typo fixed") { ok, err -> result = ok to err }
        until { result != null }
        // On success the callback gets true with an empty error string.
        assertEquals(true to "", result)
        assertTrue("typo fixed" in vm.bodies())
        assertEquals("typo fixed", bobSees().single().body)
    }

    @Test
    fun `CH8 deletes for everyone in bulk and for me alone`() {
        val (a, b, c) = listOf("one", "two", "three").map { annSends(it) }
        val vm = opened()
        var done: Boolean? = null
        // true deletes the first two messages for everyone, so Bob is left with only three.
        vm.deleteMessages(listOf(a.id, b.id), true) { ok, _ -> done = ok }
        until { done != null }
        assertEquals(true, done)
        assertEquals(listOf("three"), bobSees().map { it.body })
        done = null
        // false deletes only for Ann: she loses three, while Bob still sees it.
        vm.deleteMessages(listOf(c.id), false) { ok, _ -> done = ok }
        until { done != null }
        assertEquals(emptyList<String>(), vm.bodies())
        assertEquals(emptyList<String>(), annSees().map { it.body })
        assertEquals(listOf("three"), bobSees().map { it.body })
    }

    @Test
    fun `CH10 forwards a message to another chat`() {
        val m = bobSends("pass it on")
        val vm = opened()
        var note: String? = null
        // The callback's note only marks the forward as done; the check reads Cat's chat on the
        // server.
        vm.forwardMessages(listOf(m.id), catChat) { _, n -> note = n }
        until { note != null }
        assertEquals(listOf("pass it on"), annSees(catChat).map { it.body })
    }

    @Test
    fun `CH11 pins a message for everyone`() {
        val m = bobSends("pin me")
        val vm = opened()
        vm.pinMessage(m.id, forEveryone = true)
        until { vm.pinnedMessage.value?.id == m.id }
        // Pinning for everyone shows on the server's chat as its pinnedMessageId.
        assertEquals(m.id, json.decodeFromString<ChatDto>(bobCall("GET", "chats/$bobChat")).pinnedMessageId)
    }

    @Test
    fun `CH12 reacts to a message and takes the reaction back`() {
        val m = bobSends("nice")
        val vm = opened()
        vm.toggleReaction(m.id, "👍")
        until { vm.messages.value.single().reactions.any { it.emoji == "👍" && it.reactedByMe } }
        assertEquals("👍", bobSees().single().reactions.single().emoji)
        // Toggling the same emoji a second time removes Ann's reaction, leaving none.
        vm.toggleReaction(m.id, "👍")
        until { vm.messages.value.single().reactions.isEmpty() }
    }

    @Test
    fun `CH13 lists who read a message`() {
        val m = annSends("read me")
        val vm = opened()
        // loadReaders is a suspend call. It is empty until Bob posts a read receipt.
        assertTrue(runBlocking { vm.loadReaders(m.id) }.isEmpty())
        bobCall("POST", "chats/$bobChat/read", """{"messageId":${m.id}}""")
        assertEquals(listOf(bobId), runBlocking { vm.loadReaders(m.id) }.map { it.id })
    }

    @Test
    fun `CH14 opening a chat sends the read receipt, typing and recording reach the peer`() {
        val m = bobSends("are you there?")
        // OkHttp's listener thread appends frames while the test thread reads them, so a
        // thread-safe list is used.
        val frames = java.util.concurrent.CopyOnWriteArrayList<String>()
        // Bob's own socket collects the frames the server pushes to him, so Ann's typing and
        // recording can be seen arriving.
        val bobWs = http.newWebSocket(
            Request.Builder().url("${BackendUrl.ws}?token=$bobToken").build(),
            object : okhttp3.WebSocketListener() {
                override fun onMessage(webSocket: okhttp3.WebSocket, text: String) { frames += text }
            },
        )
        online()
        // Both users must be online before the view model opens, or the pushed frames could be
        // missed.
        until { server.store.hub.isOnline(bobId) }
        val vm = opened()
        // Opening the chat must send a read receipt, so Ann shows among the readers of Bob's
        // message.
        until { json.decodeFromString<List<com.wellalix.app.data.model.UserDto>>(bobCall("GET", "chats/$bobChat/messages/${m.id}/readers")).any { it.id == annId } }
        vm.setTyping(true)
        until { frames.any { "\"typing\"" in it && "\"isTyping\":true" in it } }
        vm.setRecordingActivity("recording_voice", true)
        until { frames.any { "recording_voice" in it } }
        bobWs.close(1000, null)
    }

    @Test
    fun `CH15 a mention opens the chat with that user, an unknown one says so`() {
        val vm = opened(catChat)
        var opened: Long? = null
        var error: String? = null
        // The first callback gets the opened chat's id, the middle one is not used here, and the
        // last gets the error text.
        vm.openMention("@bob", { id, _, _ -> opened = id }, {}, { error = it })
        until { opened != null }
        // Mentioning bob from Cat's chat must open the existing chat with Bob.
        assertEquals(bobChat, opened)
        vm.openMention("@nobody", { _, _, _ -> }, {}, { error = it })
        until { error != null }
    }

    @Test
    fun `CH16 schedules a message for later`() {
        val vm = opened()
        // Scheduled 86,400 s ahead, one day, given as an ISO-8601 instant string.
        vm.sendMessage("tomorrow", null, Instant.now().plusSeconds(86_400).toString())
        until { vm.settled() }
        assertNotNull(annSees().single { it.body == "tomorrow" }.scheduledAt)
        // A scheduled message is stored for Ann but not yet visible to Bob.
        assertTrue(bobSees().isEmpty())
    }

    @Test
    fun `CH17 keeps the composer's draft per chat`() {
        val vm = opened()
        vm.saveDraft("half a thought")
        val prefs = AppPreferences(RuntimeEnvironment.getApplication())
        // Drafts are kept per chat id: Bob's chat gets the text, while Cat's chat has no entry.
        until { runBlocking { prefs.drafts.first() }[bobChat] == "half a thought" }
        assertFalse(runBlocking { prefs.drafts.first() }.containsKey(catChat))
    }

    @Test
    fun `CH18 greets in an empty chat`() {
        val vm = opened(catChat)
        vm.sendEmptyChatGreeting()
        until { vm.settled() && vm.messages.value.isNotEmpty() }
        // The greeting is sent as Ann: the one message in Cat's chat carries her id.
        assertEquals(annId, annSees(catChat).single().senderId)
    }
}
