/*
 * Runs the data layer through a Dagger test graph against a stub server that is started fresh for
 * each test and stopped after it. The server's base URL goes into BackendUrl before the graph is
 * built. The tests drive the auth and chat repositories, the raw API, token storage, the websocket
 * client and app preferences, and they reach into server.store to change token lifetimes or check
 * presence. The signUp helper registers one fixed account. The chat helper adds a group with no
 * other members, so each message test starts signed in with a chat of its own.
 */
package com.wellalix.app.data

import com.wellalix.app.data.api.BackendUrl
import com.wellalix.app.data.local.LocalCallHistoryEntry
import com.wellalix.app.data.local.ThemeMode
import com.wellalix.app.data.local.TokenStorage
import com.wellalix.app.data.model.UserDto
import com.wellalix.app.data.repository.ChatRepository
import com.wellalix.app.di.DataTestComponent
import com.wellalix.stubserver.StubServer
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import retrofit2.HttpException

/** The data layer through its Dagger graph (AppModule + @Inject classes) against the replacement server, found through [BackendUrl]. */
@RunWith(RobolectricTestRunner::class)
class DataLayerTest {
    private lateinit var server: StubServer
    private lateinit var graph: DataTestComponent

    @Before
    fun setUp() {
        server = StubServer.start()
        // Set before the graph is created, so anything the graph builds from BackendUrl points at
        // this test's server rather than one from an earlier test.
        BackendUrl.base = server.baseUrl
        graph = DataTestComponent.create(RuntimeEnvironment.getApplication())
    }

    @After
    fun tearDown() = server.stop()

    /**
     * getOrThrow turns a failed Result into an exception, so a broken registration fails the test
     * here rather than at a later assertion.
     */
    private suspend fun signUp(): UserDto = graph.authRepository().register("ann@test.example", "secret1", "Ann", "ann").getOrThrow().user

    /** Signs up and opens a group of one to write in. */
    private suspend fun chat(): Long {
        signUp()
        return graph.chatRepository().createGroupChat("Notes", emptyList()).getOrThrow().id
    }

    @Test
    fun `A1 logs in with email and password`() = runBlocking {
        signUp()
        val res = graph.authRepository().login("ann@test.example", "secret1").getOrThrow()
        assertEquals(res.accessToken, graph.tokenStorage().peekAccessToken())
        assertTrue(graph.tokenStorage().isLoggedIn().first())
        assertTrue(graph.authRepository().login("ann@test.example", "wrong1").isFailure)
        // media code builds its own TokenStorage(context): it sees the same session
        assertEquals(res.accessToken, TokenStorage(RuntimeEnvironment.getApplication()).peekAccessToken())
    }

    @Test
    fun `A2 registers and ends up signed in with the login's session`() = runBlocking {
        signUp()
        assertNotNull(graph.api().getSessions().single { it.current }.deviceName)
    }

    @Test
    fun `A11 a 401 trades the refresh token and repeats the call`() = runBlocking {
        // A lifetime of 0 makes the access token issued at sign-up stale at once, while 3600 keeps
        // the refreshed token valid. The short delay lets the clock move past the expiry, so getMe
        // first gets a 401, trades the refresh token and then succeeds with a new access token.
        server.store.accessTtlSeconds = 0
        val user = signUp()
        server.store.accessTtlSeconds = 3600
        val stale = graph.tokenStorage().peekAccessToken()
        delay(5)
        assertEquals(user.id, graph.api().getMe().id)
        assertNotEquals(stale, graph.tokenStorage().peekAccessToken())
    }

    @Test
    fun `a refused refresh hands the 401 back`() = runBlocking {
        // The server does not know this refresh token, so the refresh after the 401 is refused and
        // the caller sees the original 401 as an HttpException.
        graph.tokenStorage().saveSession("stale", "revoked", UserDto(id = 1, displayName = "Ann"))
        val e = runCatching { graph.api().getMe() }.exceptionOrNull()
        assertEquals(401, (e as HttpException).code())
    }

    @Test
    fun `CH3 a sent message is listed and kept in the Room cache`() = runBlocking {
        val repo = graph.chatRepository()
        val chatId = chat()
        repo.sendMessage(chatId, "hello").getOrThrow()
        assertEquals(listOf("hello"), repo.getCachedMessages(chatId).map { it.body })
        assertEquals(listOf("hello"), graph.api().getMessages(chatId).map { it.body })
    }

    @Test
    fun `CH5 a queued message waits while sends fail and is flushed later`() = runBlocking {
        val repo = graph.chatRepository()
        val chatId = chat()
        // The message is queued under local id -1. Clearing its in-flight mark lets flushPending
        // pick it up. The first flush runs on a dead session and only raises retries to 1. After a
        // real login, the second flush sends it, reports -1 through onSuccess and empties the
        // queue.
        repo.enqueuePendingText(chatId, -1L, "later", null, false)
        repo.clearPendingInFlight(-1L)
        graph.tokenStorage().saveSession("stale", "revoked", UserDto(id = 1, displayName = "Ann")) // a dead session: sends fail
        repo.flushPending()
        assertEquals(1, repo.pendingForChat(chatId).single().retries)
        graph.authRepository().login("ann@test.example", "secret1").getOrThrow()
        val flushed = mutableListOf<Long>()
        repo.flushPending(onSuccess = { localId, _ -> flushed += localId })
        assertEquals(listOf(-1L), flushed)
        assertTrue(repo.pendingForChat(chatId).isEmpty())
        assertEquals(listOf("later"), repo.getCachedMessages(chatId).map { it.body })
    }

    @Test
    fun `a queued message whose send is running is not sent again by a flush`() = runBlocking {
        val repo = graph.chatRepository()
        val chatId = chat()
        repo.enqueuePendingText(chatId, -1L, "once", null, false)
        // The in-flight mark is left set here, as if a send were already running, so the flush
        // skips the message and the server stays empty.
        repo.flushPending()
        assertTrue(graph.api().getMessages(chatId).isEmpty())
    }

    @Test
    fun `a queued message is dropped after the last retry fails`() = runBlocking {
        val repo = graph.chatRepository()
        val chatId = chat()
        repo.enqueuePendingText(chatId, -1L, "lost", null, false)
        repo.clearPendingInFlight(-1L)
        // With the server down every send fails, so MAX_RETRIES flushes use up the retries, and
        // the last one drops the message and reports it through onDrop.
        server.stop()
        val dropped = mutableListOf<Long>()
        repeat(ChatRepository.MAX_RETRIES) { repo.flushPending(onDrop = { localId, _ -> dropped += localId }) }
        assertEquals(listOf(-1L), dropped)
        assertTrue(repo.pendingForChat(chatId).isEmpty())
    }

    @Test
    fun `CH2 a new_message event reaches the messages flow`() = runBlocking {
        val me = signUp()
        val chatId = graph.chatRepository().createGroupChat("Notes", emptyList()).getOrThrow().id
        val ws = graph.webSocketClient()
        // Started UNDISPATCHED, the collector subscribes to the messages flow before connect and
        // send run, so the new_message event cannot slip past it. The wait on the hub makes sure
        // the socket is registered as online before the message is sent.
        val message = async(start = CoroutineStart.UNDISPATCHED) { withTimeout(10_000) { ws.messages.first() } }
        ws.presenceAllowed = true
        ws.connect(graph.tokenStorage().peekAccessToken()!!)
        withTimeout(10_000) { while (!server.store.hub.isOnline(me.id)) delay(10) }
        graph.chatRepository().sendMessage(chatId, "hi").getOrThrow()
        assertEquals("hi", message.await().body)
        ws.presenceAllowed = false
    }

    @Test
    fun `ST13 the theme mode is written and read back`() = runBlocking {
        val prefs = graph.appPreferences()
        prefs.setThemeMode(ThemeMode.OCEAN)
        assertEquals(ThemeMode.OCEAN, prefs.themeMode.first())
    }

    @Test
    fun `call history entries come back as written`() = runBlocking {
        val prefs = graph.appPreferences()
        // The round trip is checked with equals, so every field, including the nullable avatar
        // URL, must survive storage unchanged.
        val entry = LocalCallHistoryEntry("Ann", 2, video = true, outgoing = false, durationMs = 61_000, endedAt = 1_700_000_000_000, peerAvatarUrl = null)
        prefs.replaceCallHistory(listOf(entry))
        assertEquals(listOf(entry), prefs.callHistory.first())
    }
}
