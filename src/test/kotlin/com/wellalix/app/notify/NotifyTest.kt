/*
 * Tests push notifications end to end against a StubServer. NotifyTestApp answers Hilt's component
 * lookups with hand-written components that copy dependencies out of a CallsTestComponent graph.
 * Each test starts a server, builds that graph, hands it to the app, and registers Bob and Ann
 * with a chat between them. The tests then drive the Firebase and WebSocket services, the
 * notification's actions or PresenceLifecycle, and check the shadow notification tray or the
 * server's store. Process-wide state is reset in setUp or in the test that changes it, and `until`
 * polls because the results arrive asynchronously.
 */
package com.wellalix.app.notify

import android.app.Application
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import androidx.core.app.NotificationCompat
import android.app.RemoteInput
import androidx.lifecycle.ProcessLifecycleOwner
import com.google.firebase.messaging.RemoteMessage
import com.wellalix.app.data.api.BackendUrl
import com.wellalix.app.data.local.NotificationPrefs
import com.wellalix.app.data.local.SettingsStoreDrain
import com.wellalix.app.data.model.ChatDto
import com.wellalix.app.data.model.MessageDto
import com.wellalix.app.di.CallsTestComponent
import com.wellalix.stubserver.StubServer
import dagger.hilt.android.components.ServiceComponent
import dagger.hilt.android.internal.builders.ServiceComponentBuilder
import dagger.hilt.android.internal.managers.ServiceComponentManager
import dagger.hilt.internal.GeneratedComponent
import dagger.hilt.internal.GeneratedComponentManager
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration
import java.time.Instant

/** The app's Hilt components for the push service and the notification receiver, answered from the test's graph. */
class NotifyTestApp : Application(), GeneratedComponentManager<Any> {
    /**
     * Hilt asks the application for its generated component. Returning Entry sends every injection
     * request from the receiver and the services to the objects below.
     */
    override fun generatedComponent(): Any = Entry

    /**
     * Implements the receiver's injector and the entry point Hilt uses to get a service component
     * builder, so one object covers both lookups.
     */
    object Entry : GeneratedComponent, MessageNotifyActionReceiver_GeneratedInjector,
        ServiceComponentManager.ServiceComponentBuilderEntryPoint {
        /**
         * Set in NotifyTest.setUp before any service or receiver is created. An injection before
         * that would throw, since the property is lateinit.
         */
        lateinit var graph: CallsTestComponent
        override fun injectMessageNotifyActionReceiver(receiver: MessageNotifyActionReceiver) {
            receiver.chatRepo = graph.chatRepository()
        }
        /**
         * The builder ignores which service asks and always builds Services, so every service
         * shares the same component object.
         */
        override fun serviceComponentBuilder() = object : ServiceComponentBuilder {
            override fun service(service: Service) = this
            override fun build(): ServiceComponent = Services
        }
    }

    /**
     * One component injects both services. Each injector reads Entry.graph at injection time, so
     * it picks up the current test's graph.
     */
    object Services : ServiceComponent, QchatFirebaseMessagingService_GeneratedInjector, QchatWsService_GeneratedInjector {
        override fun injectQchatWsService(service: QchatWsService) {
            service.wsClient = Entry.graph.webSocketClient()
            service.tokenStorage = Entry.graph.tokenStorage()
            service.chatRepo = Entry.graph.chatRepository()
        }
        override fun injectQchatFirebaseMessagingService(service: QchatFirebaseMessagingService) {
            service.callManager = Entry.graph.callManager()
            service.chatRepo = Entry.graph.chatRepository()
            service.tokenStorage = Entry.graph.tokenStorage()
            service.wsClient = Entry.graph.webSocketClient()
        }
    }
}

/**
 * Pushes handed to the messaging service as Firebase would, the notification it posts and its
 * reply and mark-read actions, against the replacement server: Ann is signed in, Bob writes to her.
 */
@Config(application = NotifyTestApp::class)
@RunWith(RobolectricTestRunner::class)
class NotifyTest {
    /**
     * Order -1 puts this rule outside any rule with a higher order.
     */
    @get:Rule(order = -1)
    val drain = SettingsStoreDrain()

    private lateinit var server: StubServer
    private lateinit var graph: CallsTestComponent
    /**
     * A getter, because Robolectric creates a new Application for each test and a stored value
     * would keep the previous one.
     */
    private val app: Application get() = RuntimeEnvironment.getApplication()
    private var annId = 0L
    private var bobId = 0L
    private lateinit var bobToken: String
    private var chatId = 0L

    @Before
    fun setUp() = runBlocking {
        server = StubServer.start()
        BackendUrl.base = server.baseUrl
        graph = CallsTestComponent.create(app)
        NotifyTestApp.Entry.graph = graph
        // What was notified, and the settings that the settings screens pushed, are kept per process;
        // each test's server hands out the same chat ids.
        NotificationHelper.updateCachedPrefs(NotificationPrefs())
        // getDeclaredField and get(null) read a static field, which is made accessible and cleared
        // through reflection.
        NotificationHelper::class.java.getDeclaredField("lastNotifiedAt").apply { isAccessible = true }
            .let { (it.get(null) as MutableMap<*, *>).clear() }
        val auth = graph.authRepository()
        val bob = auth.register("bob@test.example", "secret1", "Bob", "bob").getOrThrow()
        bobId = bob.user.id
        bobToken = bob.accessToken
        // Ann is registered after Bob. The tests treat her as the graph's signed-in account: N1
        // looks for her session and pushes are addressed to annId.
        annId = auth.register("ann@test.example", "secret1", "Ann", "ann").getOrThrow().user.id
        // The chat is created through the graph's repository with Bob as the other member, so it
        // is Ann and Bob's chat.
        chatId = graph.chatRepository().createChat(userId = bobId).getOrThrow().id
        // Makes runBlocking, and so setUp, return Unit. Otherwise setUp would return the last
        // expression's type and JUnit would not accept it as a void method.
        Unit
    }

    @After
    fun tearDown() {
        // The client is disconnected before the server stops.
        graph.webSocketClient().disconnect()
        server.stop()
    }

    /**
     * A fresh service for each call. create() runs onCreate, which is where Hilt injects it from
     * Services.
     */
    private fun service() = Robolectric.buildService(QchatFirebaseMessagingService::class.java).create().get()

    /**
     * Calls onMessageReceived directly on the test thread with a data-only RemoteMessage, the way
     * Firebase would hand it over.
     */
    private fun push(vararg data: Pair<String, String>) =
        service().onMessageReceived(RemoteMessage.Builder("qchat").setData(mapOf(*data)).build())

    /**
     * The message id defaults to 7, which N2 later looks for in the message cache.
     */
    private fun messagePush(toUser: Long, messageId: Long = 7) = push(
        "type" to "new_message", "chatId" to "$chatId", "messageId" to "$messageId", "senderId" to "$bobId",
        "toUserId" to "$toUser", "title" to "Bob", "body" to "are you there?",
    )

    private fun tray() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    /**
     * Polls cond for up to 10 s. Each round idles the main looper so posted main-thread work runs,
     * then sleeps 20 ms. On timeout, check throws IllegalStateException("timed out").
     */
    private fun until(cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    @Test
    fun `N1 a new push token is registered for the session`() {
        service().onNewToken("token-1")
        // The token counts as registered only when the server's store holds it on one of Ann's
        // sessions.
        until { server.store.tx { sessions.values.any { it.userId == annId && "token-1" in it.pushTokens } } }
    }

    @Test
    fun `N2 a message push shows the chat's notification with mark-read and reply`() {
        messagePush(annId)
        // single() also asserts that exactly one notification was posted.
        val n = tray().single()
        assertEquals("Bob", n.extras.getString(NotificationCompat.EXTRA_TITLE))
        assertEquals("are you there?", n.extras.getCharSequence(NotificationCompat.EXTRA_TEXT).toString())
        // The order matters: N6 uses actions[0] as mark-read and N5 uses actions[1] as reply.
        assertEquals(listOf("Прочитано", "Ответить"), n.actions.map { it.title.toString() })
        // Besides notifying, handling the push is expected to put message 7 into the local cache,
        // which may happen after the call returns.
        until { runBlocking { graph.chatRepository().getCachedMessages(chatId) }.any { it.id == 7L } }
    }

    @Test
    fun `N2 a push for another account or an open chat shows nothing`() {
        // The first push is addressed to Bob, not to the signed-in Ann.
        messagePush(bobId)
        // The second push is for Ann, but its chat is marked open while the app is in the
        // foreground.
        ActiveChatTracker.setOpen(chatId)
        ActiveChatTracker.appInForeground = true
        try {
            messagePush(annId, messageId = 8)
        } finally {
            ActiveChatTracker.setOpen(null)
            ActiveChatTracker.appInForeground = false
        }
        assertTrue(tray().isEmpty())
    }

    @Test
    fun `N3 the socket service notifies a message that arrives over the WebSocket`() {
        // Set before the service starts.
        graph.webSocketClient().presenceAllowed = true
        // startCommand runs onStartCommand after onCreate. The service then has to bring Ann
        // online on the server.
        val service = Robolectric.buildService(QchatWsService::class.java).create().startCommand(0, 1)
        try {
            until { server.store.hub.isOnline(annId) }
            // Bob's message is sent as a raw HTTP call with his own token, because the graph acts
            // for Ann.
            val req = Request.Builder().url("${server.baseUrl}/api/chats/$chatId/messages")
                .header("Authorization", "Bearer $bobToken")
                .post("""{"body":"ping from bob"}""".toRequestBody("application/json".toMediaType())).build()
            OkHttpClient().newCall(req).execute().close()
            until { tray().any { it.extras.getCharSequence(NotificationCompat.EXTRA_TEXT).toString() == "ping from bob" } }
        } finally {
            // The service is destroyed even when `until` times out.
            service.destroy()
        }
    }

    @Test
    fun `N4 a story push shows a notification while the socket is down`() {
        push("type" to "new_story", "userId" to "$bobId", "title" to "Bob", "body" to "new story")
        assertEquals("new story", tray().single().extras.getCharSequence(NotificationCompat.EXTRA_TEXT).toString())
    }

    @Test
    fun `N5 a reply typed in the notification is sent to the chat`() {
        messagePush(annId)
        val reply = tray().single().actions[1]
        val fill = Intent()
        // Fills the intent with the reply text under the receiver's key, the way the system does
        // for a typed reply.
        RemoteInput.addResultsToIntent(reply.remoteInputs, fill, Bundle().apply {
            putCharSequence(MessageNotifyActionReceiver.KEY_TEXT_REPLY, "  on my way ")
        })
        // send merges the fill intent into the action's PendingIntent, so the receiver gets the
        // text.
        reply.actionIntent.send(app, 0, fill)
        // The text is sent with spaces and must reach the server trimmed to "on my way".
        until { server.store.tx { messages.values.any { it.chatId == chatId && it.body == "on my way" } } }
        // Once the reply is sent, the notification has to be removed.
        until { tray().isEmpty() }
    }

    @Test
    fun `N6 mark-read from the notification marks the chat read up to its message`() {
        // Ann sends a real message first, so the push refers to an id that exists on the server.
        val last = runBlocking { graph.chatRepository().sendMessage(chatId, "see you") }.getOrThrow().id
        messagePush(annId, messageId = last)
        tray().single().actions[0].actionIntent.send()
        // The chat counts as read only when Ann's lastReadId in the server's chat members equals
        // that message id.
        until { server.store.tx { chats[chatId]!!.members[annId]!!.lastReadId } == last }
        until { tray().isEmpty() }
    }

    @Test
    fun `N7 presence follows the app into the foreground and out after the grace period`() {
        // Built by hand from the graph's parts rather than taken from the app, so the test
        // controls its start and stop calls.
        val presence = PresenceLifecycle(graph.webSocketClient(), graph.tokenStorage(), graph.chatRepository())
        presence.install(app)
        val owner = ProcessLifecycleOwner.get()
        // onStart and onStop are called directly with the process owner, standing for the app
        // entering and leaving the foreground.
        presence.onStart(owner)
        until { server.store.hub.isOnline(annId) }
        presence.onStop(owner)
        // Advances the main looper's clock by the grace period, so delayed work scheduled by
        // onStop can run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(PresenceLifecycle.OFFLINE_GRACE_MS))
        until { !server.store.hub.isOnline(annId) }
    }

    @Test
    fun `N9 an unread update message from the updates account is notified once`() {
        val updates = com.wellalix.app.data.model.UserDto(id = 999, username = "qchat_updates", displayName = "Updates")
        // The update message is 60 seconds old and the chat shows one unread message.
        val old = Instant.now().minusSeconds(60).toString()
        val dm = ChatDto(
            id = 55, type = "private", members = listOf(updates),
            lastMessage = MessageDto(id = 70, chatId = 55, senderId = 999, type = "update", body = "v2", createdAt = old),
            unreadCount = 1,
        )
        // Called twice with the same chat. The single notification in the tray shows the second
        // call does not notify again.
        UpdatesNotifyCatchup.maybeNotify(app, listOf(dm), annId)
        UpdatesNotifyCatchup.maybeNotify(app, listOf(dm), annId)
        assertEquals(1, tray().size)
    }
}
