package com.wellalix.app.data

import com.wellalix.app.data.api.BackendUrl
import com.wellalix.app.data.local.LocalCallHistoryEntry
import com.wellalix.app.data.local.ThemeMode
import com.wellalix.app.data.local.TokenStorage
import com.wellalix.app.data.repository.ChatRepository
import com.wellalix.app.di.DataTestComponent
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import retrofit2.HttpException

/** The data layer through its Dagger graph (AppModule + @Inject classes) against [TestBackend]. */
@RunWith(RobolectricTestRunner::class)
class DataLayerTest {
    private lateinit var backend: TestBackend
    private lateinit var graph: DataTestComponent

    @Before
    fun setUp() {
        backend = TestBackend()
        BackendUrl.base = backend.baseUrl
        graph = DataTestComponent.create(RuntimeEnvironment.getApplication())
    }

    @After
    fun tearDown() = backend.close()

    @Test
    fun `A1 logs in with email and password`() = runBlocking {
        graph.authRepository().login("ann@example.org", "secret").getOrThrow()
        assertEquals("a1", graph.tokenStorage().peekAccessToken())
        assertTrue(graph.tokenStorage().isLoggedIn().first())
        assertTrue(graph.authRepository().login("ann@example.org", "wrong").isFailure)
        // media code builds its own TokenStorage(context): it sees the same session
        assertEquals("a1", TokenStorage(RuntimeEnvironment.getApplication()).peekAccessToken())
    }

    @Test
    fun `A2 registers and ends up signed in with the login's session`() = runBlocking {
        graph.authRepository().register("ann@example.org", "secret", "Ann", null).getOrThrow()
        assertEquals("a1", graph.tokenStorage().peekAccessToken())
    }

    @Test
    fun `A11 a 401 trades the refresh token and repeats the call`() = runBlocking {
        graph.tokenStorage().saveSession("stale", "r1", backend.user)
        assertEquals(backend.user.id, graph.api().getMe().id)
        assertEquals("a2", graph.tokenStorage().peekAccessToken())
    }

    @Test
    fun `a refused refresh hands the 401 back`() = runBlocking {
        graph.tokenStorage().saveSession("stale", "revoked", backend.user)
        val e = runCatching { graph.api().getMe() }.exceptionOrNull()
        assertEquals(401, (e as HttpException).code())
    }

    @Test
    fun `CH3 a sent message is kept in the Room cache`() = runBlocking {
        val repo = graph.chatRepository()
        repo.sendMessage(7, "hello").getOrThrow()
        assertEquals(listOf("hello"), repo.getCachedMessages(7).map { it.body })
    }

    @Test
    fun `CH5 a queued message waits while sends fail and is flushed later`() = runBlocking {
        val repo = graph.chatRepository()
        repo.enqueuePendingText(7, -1L, "later", null, false)
        repo.clearPendingInFlight(-1L)
        backend.failSends = true
        repo.flushPending()
        assertEquals(1, repo.pendingForChat(7).single().retries)
        backend.failSends = false
        val flushed = mutableListOf<Long>()
        repo.flushPending(onSuccess = { localId, _ -> flushed += localId })
        assertEquals(listOf(-1L), flushed)
        assertTrue(repo.pendingForChat(7).isEmpty())
        assertEquals(listOf("later"), repo.getCachedMessages(7).map { it.body })
    }

    @Test
    fun `a queued message whose send is running is not sent again by a flush`() = runBlocking {
        val repo = graph.chatRepository()
        repo.enqueuePendingText(7, -1L, "once", null, false)
        repo.flushPending()
        assertEquals(0, backend.sends)
    }

    @Test
    fun `a queued message is dropped after the last retry fails`() = runBlocking {
        val repo = graph.chatRepository()
        repo.enqueuePendingText(7, -1L, "lost", null, false)
        repo.clearPendingInFlight(-1L)
        backend.failSends = true
        val dropped = mutableListOf<Long>()
        repeat(ChatRepository.MAX_RETRIES) { repo.flushPending(onDrop = { localId, _ -> dropped += localId }) }
        assertEquals(listOf(-1L), dropped)
        assertTrue(repo.pendingForChat(7).isEmpty())
    }

    @Test
    fun `CH2 a new_message event reaches the messages flow and call_ice its own`() = runBlocking {
        backend.wsFrames = listOf(
            """{"type":"new_message","payload":{"id":5,"chatId":7,"senderId":2,"type":"text","body":"hi","createdAt":"2026-01-01T00:00:00Z"}}""",
            """{"type":"call_ice","payload":{"callId":3,"fromUserId":2,"candidate":"c","sdpMid":"0","sdpMLineIndex":0}}""",
        )
        val ws = graph.webSocketClient()
        val message = async(start = CoroutineStart.UNDISPATCHED) { withTimeout(10_000) { ws.messages.first() } }
        val ice = async(start = CoroutineStart.UNDISPATCHED) { withTimeout(10_000) { ws.callIce.first() } }
        ws.presenceAllowed = true
        ws.connect("a1")
        assertEquals("hi", message.await().body)
        assertEquals("c", ice.await().candidate)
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
        val entry = LocalCallHistoryEntry("Ann", 2, video = true, outgoing = false, durationMs = 61_000, endedAt = 1_700_000_000_000, peerAvatarUrl = null)
        prefs.replaceCallHistory(listOf(entry))
        assertEquals(listOf(entry), prefs.callHistory.first())
    }
}
