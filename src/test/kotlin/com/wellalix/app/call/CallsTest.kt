/*
 * Runs two users' apps side by side in one Robolectric process against a local StubServer to test
 * one-to-one and group calls from ringing to hang-up. Each User gets its own CallsTestComponent
 * over a UserContext that renames its prefs and database, registers an account and connects its
 * WebSocket. CallsTestApp answers Hilt's lookups from the notification receiver, ring service and
 * incoming-call activity with one Components object, whose graph must first be set to the callee's
 * component. Tests act through CallManager, GroupCallController, pushes or the Compose screens,
 * then poll with until, which pumps the main looper until both apps and the server store agree.
 * tearDown hangs up and disconnects both users before it stops the server.
 */
package com.wellalix.app.call

import com.wellalix.app.data.local.SettingsStoreDrain
import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.SharedPreferences
import android.media.AudioManager
import android.os.Looper
import android.os.VibratorManager
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.wellalix.app.data.api.BackendUrl
import com.wellalix.app.di.CallsTestComponent
import com.wellalix.app.ui.call.CallOverlay
import com.wellalix.app.notify.ActiveCallTracker
import com.wellalix.app.ui.call.GroupCallOverlay
import com.wellalix.app.ui.calls.CallsScreen
import com.wellalix.stubserver.StubServer
import com.wellalix.stubserver.finishCall
import kotlinx.coroutines.runBlocking
import android.app.NotificationManager
import com.google.firebase.messaging.RemoteMessage
import com.wellalix.app.notify.QchatFirebaseMessagingService
import dagger.hilt.android.ActivityRetainedLifecycle
import dagger.hilt.android.components.ActivityComponent
import dagger.hilt.android.components.ActivityRetainedComponent
import dagger.hilt.android.internal.builders.ActivityComponentBuilder
import dagger.hilt.android.internal.builders.ActivityRetainedComponentBuilder
import dagger.hilt.android.internal.lifecycle.RetainedLifecycleImpl
import dagger.hilt.android.internal.managers.ActivityComponentManager
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedComponentBuilderEntryPoint
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedLifecycleEntryPoint
import dagger.hilt.android.internal.managers.SavedStateHandleHolder
import dagger.hilt.internal.GeneratedComponent
import dagger.hilt.internal.GeneratedComponentManager
import org.robolectric.Robolectric
import org.robolectric.annotation.Config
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
import java.io.File
import java.time.Duration

/**
 * The Hilt components that the call notification's receiver and the incoming-call screen are
 * injected from, answered with one user's objects (the callee's in these tests).
 */
class CallsTestApp : Application(), GeneratedComponentManager<Any> {
    /**
     * Hilt's injection code casts the application's generated component to the injector or entry
     * point it needs, so returning Components lets every such cast land on one object.
     */
    override fun generatedComponent(): Any = Components

    /**
     * Implementing all these interfaces lets one object act as application injector, retained
     * component and activity component at once, which is why each builder below hands back
     * Components itself.
     */
    object Components : GeneratedComponent, IncomingCallActionReceiver_GeneratedInjector,
        HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedComponentBuilderEntryPoint, ActivityRetainedComponent,
        HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedLifecycleEntryPoint,
        ActivityComponentManager.ActivityComponentBuilderEntryPoint, ActivityComponent, IncomingCallActivity_GeneratedInjector {
        /**
         * Must be assigned before a receiver or IncomingCallActivity is injected, or lateinit
         * throws; ringNotification points it at Bob's graph.
         */
        lateinit var graph: CallsTestComponent
        override fun injectIncomingCallActionReceiver(receiver: IncomingCallActionReceiver) {
            // The receiver's answer and decline act on this user's CallManager and ChatRepository.
            receiver.callManager = graph.callManager()
            receiver.chatRepo = graph.chatRepository()
        }
        override fun injectIncomingCallActivity(activity: IncomingCallActivity) {
            // The activity gets only the call manager; in CA5 it answers Bob's ringing call with
            // it.
            activity.callManager = graph.callManager()
        }
        override fun retainedComponentBuilder() = object : ActivityRetainedComponentBuilder {
            // The holder is ignored, so every activity shares the same retained component.
            override fun savedStateHandleHolder(holder: SavedStateHandleHolder) = this
            override fun build(): ActivityRetainedComponent = Components
        }
        /**
         * A fresh lifecycle per lookup; nothing is kept between calls.
         */
        override fun getActivityRetainedLifecycle(): ActivityRetainedLifecycle = RetainedLifecycleImpl()
        override fun activityComponentBuilder() = object : ActivityComponentBuilder {
            // The activity is ignored: the graph does not depend on which activity asks.
            override fun activity(activity: Activity) = this
            override fun build(): ActivityComponent = Components
        }
    }
}

/**
 * Calls (CA…, E4) between two users' apps on the replacement server: each user has its own
 * session and WebSocket, the calls run through CallManager / GroupCallController and the WebRTC
 * stand-in, and the call screens are the app's own.
 */
@Config(application = CallsTestApp::class)
@RunWith(RobolectricTestRunner::class)
class CallsTest {
    /**
     * Order -1 puts this rule outside the compose rule, so it starts before and finishes after it.
     */
    @get:Rule(order = -1)
    val drain = SettingsStoreDrain()
    @get:Rule
    val compose = createComposeRule()

    private lateinit var server: StubServer
    private lateinit var ann: User
    private lateinit var bob: User
    /**
     * A getter, because Robolectric creates a new Application for each test.
     */
    private val app: Application get() = RuntimeEnvironment.getApplication()

    /** One user's app: own session prefs and database beside the other's in this process. */
    private class UserContext(base: Context, private val tag: String) : ContextWrapper(base) {
        // Returns itself, so code that calls getApplicationContext() on it still gets the renamed
        // prefs and database instead of the shared ones.
        override fun getApplicationContext(): Context = this
        // A name "x" becomes "ann-x"; a null name becomes "ann-null" through the string template.
        override fun getSharedPreferences(name: String?, mode: Int): SharedPreferences =
            super.getSharedPreferences("$tag-$name", mode)
        override fun getDatabasePath(name: String?): File = super.getDatabasePath("$tag-$name")
    }

    private inner class User(val name: String) {
        /**
         * A separate component per user, so each has its own singletons, session and socket.
         */
        val app = CallsTestComponent.create(UserContext(this@CallsTest.app, name))
        val calls: CallManager = app.callManager()
        val group: GroupCallController = app.groupCallController()
        /**
         * Registers a new account on the stub server; getOrThrow makes setUp fail if registration
         * fails.
         */
        val id: Long = runBlocking {
            app.authRepository().register("$name@test.example", "secret1", name, name).getOrThrow().user.id
        }

        /**
         * Runs after app and id are initialized, since property initializers and init blocks run
         * in declaration order.
         */
        init {
            idle()
            val ws = app.webSocketClient()
            ws.setPresenceAllowed(true)
            // The access token stored by register; !! throws if none was stored.
            ws.connect(app.tokenStorage().peekAccessToken()!!)
            // Waiting for the server hub as well as the client flag makes sure later rings reach
            // this user over the socket.
            until { ws.connected.value && server.store.hub.isOnline(id) }
        }
    }

    @Before
    fun setUp() {
        // The server must be running and BackendUrl set before the users are built, because each
        // one registers and connects during construction.
        server = StubServer.start()
        BackendUrl.base = server.baseUrl
        // Granted before any call starts, since calls use the microphone and camera.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
        ann = User("ann")
        bob = User("bob")
        // The settings DataStore is one per process: no history from an earlier test.
        runBlocking { ann.app.appPreferences().replaceCallHistory(emptyList()) }
    }

    @After
    fun tearDown() {
        // No call outlives its test: peer connections closed, sockets down.
        listOf(ann, bob).forEach {
            // Run for both users even when the test already ended its call; the flags keep
            // teardown from signalling the other side.
            it.calls.hangUpLocal(notifyPeer = false, emitEnded = false)
            it.group.leave()
            it.app.webSocketClient().disconnect()
        }
        // Lets the queued disconnect work run before the server goes away.
        idle()
        server.stop()
    }

    /**
     * Five rounds of idling with short sleeps give network threads time to post results to the
     * main looper between rounds.
     */
    private fun idle() = repeat(5) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }

    /**
     * Runs the main looper (where the call coroutines resume) until [cond] holds; [step] moves its
     * clock on, for the delays in the call code.
     */
    private fun until(step: Duration = Duration.ZERO, cond: () -> Boolean) {
        // An 8-second wall-clock limit; check throws IllegalStateException "timed out" when it
        // passes.
        val end = System.currentTimeMillis() + 8_000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            // With a zero step only due tasks run; a 500 ms step moves the looper clock half a
            // second per round, which is how CA12 reaches heartbeat delays.
            shadowOf(Looper.getMainLooper()).idleFor(step)
            Thread.sleep(20)
        }
    }

    /**
     * A finished side may rest in Ended or go back to Idle, so either one counts.
     */
    private fun over(st: CallUiState) = st == CallUiState.Idle || st == CallUiState.Ended

    /** Ann rings Bob; returns once Bob's app rings and Ann's call has its server id. */
    private fun annRingsBob(video: Boolean = false): Long {
        ann.calls.startOutgoing(bob.id, null, "bob", video)
        // A callId of 0, or no active call, means the server has not yet assigned an id.
        until { bob.calls.uiState.value == CallUiState.Incoming && (ann.calls.active.value?.callId ?: 0L) > 0L }
        // active is non-null here, since the wait required a positive callId from it.
        return ann.calls.active.value!!.callId
    }

    /** Both apps talking: Bob answers and both reach Active over ICE. */
    private fun talking(video: Boolean = false): Long {
        val id = annRingsBob(video)
        // Bob accepts directly on CallManager, without a screen.
        bob.calls.acceptIncoming()
        until { ann.calls.uiState.value == CallUiState.Active && bob.calls.uiState.value == CallUiState.Active }
        return id
    }

    /**
     * getValue throws NoSuchElementException when the server has no such call.
     */
    private fun serverStatus(callId: Long) = server.store.tx { calls.getValue(callId).status }

    @Test
    fun `CA1 the call history tab shows the calls from the server`() {
        val id = annRingsBob()
        bob.calls.declineIncoming()
        // Waits for the server's "declined" too, so the history below already holds this call.
        until { over(ann.calls.uiState.value) && serverStatus(id) == "declined" }
        val vm = ann.app.callsViewModel()
        compose.setContent { CallsScreen(viewModel = vm) }
        // peerUsers must hold Bob before his name can be rendered on the row.
        until { vm.history.value.isNotEmpty() && vm.peerUsers.value.containsKey(bob.id) }
        compose.onNodeWithText("bob").assertExists()
        compose.onNodeWithText("Исходящий").assertExists()
    }

    @Test
    fun `CA2 calls back from the history`() {
        val id = annRingsBob()
        ann.calls.hangUp()
        // Ann hung up while it was still ringing, so the server records "cancelled".
        until { over(bob.calls.uiState.value) && serverStatus(id) == "cancelled" }
        val vm = bob.app.callsViewModel()
        compose.setContent { CallsScreen(viewModel = vm) }
        until { vm.peerUsers.value.containsKey(ann.id) }
        // Clicking Ann's row in Bob's history calls her back; the ring at Ann with Bob as peer
        // proves the call went to the right user.
        compose.onAllNodesWithText("ann")[0].performClick()
        until { ann.calls.uiState.value == CallUiState.Incoming }
        assertEquals(bob.id, ann.calls.active.value!!.peerUserId)
    }

    @Test
    fun `CA3 an incoming call is answered on the call screen, both talk and the caller hangs up`() {
        val id = annRingsBob()
        compose.setContent { CallOverlay(bob.calls) }
        compose.onNodeWithText("Входящий звонок").assertExists()
        // Answering through the overlay's button rather than CallManager checks the screen's
        // wiring.
        compose.onNodeWithContentDescription("Ответить").performClick()
        until { ann.calls.uiState.value == CallUiState.Active && bob.calls.uiState.value == CallUiState.Active }
        assertEquals("answered", serverStatus(id))
        ann.calls.hangUp()
        until { over(ann.calls.uiState.value) && over(bob.calls.uiState.value) }
        assertEquals("ended", serverStatus(id))
        // Bob's active call is cleared once it has ended.
        assertEquals(null, bob.calls.active.value)
    }

    @Test
    fun `CA3 a call declined on the call screen ends at the caller`() {
        val id = annRingsBob()
        compose.setContent { CallOverlay(bob.calls) }
        compose.onNodeWithContentDescription("Отклонить").performClick()
        until { over(ann.calls.uiState.value) && ann.calls.active.value == null }
        assertEquals("declined", serverStatus(id))
    }

    @Test
    fun `CA3 a ring nobody answers becomes a missed call`() {
        val id = annRingsBob()
        // Sets the call to "missed" directly in the server store; both apps learn of it only from
        // the server.
        server.store.tx { finishCall(calls.getValue(id), "missed") }
        until { over(bob.calls.uiState.value) && over(ann.calls.uiState.value) }
        val vm = bob.app.callsViewModel()
        compose.setContent { CallsScreen(viewModel = vm) }
        until { vm.peerUsers.value.containsKey(ann.id) }
        val entry = vm.history.value.first { it.peerUserId == ann.id }
        assertFalse(entry.outgoing)
        // A missed incoming call has no talk time.
        assertEquals(0L, entry.durationMs)
    }

    @Test
    fun `CA9 the ring vibrates while a call rings and stops once it is answered`() {
        // annRingsBob returns only once Bob rings, so the vibration should already be running.
        val vibrator = shadowOf(app.getSystemService(VibratorManager::class.java)!!.defaultVibrator)
        annRingsBob()
        assertTrue(vibrator.isVibrating)
        bob.calls.acceptIncoming()
        until { !vibrator.isVibrating }
    }

    @Test
    fun `CA6 in-call controls mute, switch to the speaker and minimize`() {
        talking()
        compose.setContent { CallOverlay(ann.calls) }
        compose.onNodeWithContentDescription("Микрофон").performClick()
        assertTrue(ann.calls.active.value!!.micMuted)
        compose.onNodeWithContentDescription("Звук").performClick()
        // The sound control opens the route choice; this picks the speaker item from it.
        compose.onNodeWithText("Динамик").performClick()
        assertEquals(CallAudioRoute.SPEAKER, ann.calls.active.value!!.audioRoute)
        // Checks the system audio state as well as the call's own route.
        assertTrue((app.getSystemService(Context.AUDIO_SERVICE) as AudioManager).isSpeakerphoneOn)
        compose.onNodeWithContentDescription("Свернуть").performClick()
        assertTrue(ann.calls.minimized.value)
    }

    @Test
    fun `CA7 the ongoing-call service runs while the call is live`() {
        talking()
        // nextStartedService drains the shadow's queue until it returns null, so a later read sees
        // only services started afterwards.
        val started = generateSequence { shadowOf(app).nextStartedService }.map { it.component?.className }.toList()
        assertTrue(OngoingCallService::class.java.name in started)
        bob.calls.hangUp()
        until { over(ann.calls.uiState.value) && over(bob.calls.uiState.value) }
        val stopped = generateSequence { shadowOf(app).nextStoppedService }.map { it.component?.className }.toList()
        assertTrue(OngoingCallService::class.java.name in stopped)
    }

    @Test
    fun `CA7 a group call runs the ongoing-call service and keeps the app live until it is left`() {
        val chat = runBlocking { ann.app.chatRepository().createGroupChat("team", listOf(bob.id)).getOrThrow() }
        ann.group.startGroupCall(chat.id, video = false, memberNames = mapOf(bob.id to "bob"))
        // ActiveCallTracker must also report a live group call before the service check.
        until { ann.group.uiState.value == GroupCallUiState.Active && ActiveCallTracker.isGroupLive }
        val started = generateSequence { shadowOf(app).nextStartedService }.map { it.component?.className }.toList()
        assertTrue(OngoingCallService::class.java.name in started)
        ann.group.leave()
        // Leaving must clear every live call, not only the group flag.
        until { !ActiveCallTracker.isLiveCall() }
        val stopped = generateSequence { shadowOf(app).nextStoppedService }.map { it.component?.className }.toList()
        assertTrue(OngoingCallService::class.java.name in stopped)
    }

    @Test
    fun `CA8 the callee hangs up and the caller's call ends over the WebSocket`() {
        val id = talking()
        bob.calls.hangUp()
        // Ann's side may stop at Ended or be cleared to Idle with no active call; either shows the
        // hang-up reached her.
        until { ann.calls.uiState.value == CallUiState.Ended || (over(ann.calls.uiState.value) && ann.calls.active.value == null) }
        assertEquals("ended", serverStatus(id))
    }

    @Test
    fun `CA10 starts a group call in a group chat`() {
        val chat = runBlocking { ann.app.chatRepository().createGroupChat("team", listOf(bob.id)).getOrThrow() }
        ann.group.startGroupCall(chat.id, video = false, memberNames = mapOf(bob.id to "bob"))
        until { ann.group.uiState.value == GroupCallUiState.Active }
        val callId = ann.group.active.value!!.callId
        // Right after starting, the server lists only the host as a participant.
        assertEquals(setOf(ann.id), server.store.tx { groupCalls.getValue(callId).participants.toSet() })
        assertTrue(ann.group.active.value!!.isHost)
    }

    @Test
    fun `CA11 a group call is joined with media both ways, left and ended for all`() {
        val chat = runBlocking { ann.app.chatRepository().createGroupChat("team", listOf(bob.id)).getOrThrow() }
        ann.group.startGroupCall(chat.id, video = true, memberNames = mapOf(bob.id to "bob"))
        until { ann.group.uiState.value == GroupCallUiState.Active }
        val callId = ann.group.active.value!!.callId
        bob.group.joinGroupCall(callId, chat.id, video = true, memberNames = mapOf(ann.id to "ann"))
        // Bob's offer reaches Ann and her answer reaches Bob: each gets the other's video track.
        until {
            ann.group.active.value?.participants?.any { it.userId == bob.id && it.hasVideo } == true &&
                bob.group.active.value?.participants?.any { it.userId == ann.id && it.hasVideo } == true
        }
        bob.group.leave()
        until { bob.group.uiState.value == GroupCallUiState.Idle }
        // Bob leaving leaves Ann alone in a call that goes on.
        assertEquals(setOf(ann.id), server.store.tx { groupCalls.getValue(callId).participants.toSet() })
        // Bob joins again without video to show that rejoining works before the host ends the
        // call.
        bob.group.joinGroupCall(callId, chat.id, video = false, memberNames = emptyMap())
        until { bob.group.uiState.value == GroupCallUiState.Active }
        compose.setContent { GroupCallOverlay(ann.group) }
        // The host's end button on Ann's overlay ends the call for everyone, so both sides return
        // to Idle.
        compose.onNodeWithContentDescription("Завершить").performClick()
        until { ann.group.uiState.value == GroupCallUiState.Idle && bob.group.uiState.value == GroupCallUiState.Idle }
        assertEquals("ended", server.store.tx { groupCalls.getValue(callId).status })
    }

    @Test
    fun `CA12 the heartbeat ends a call the server no longer has`() {
        val id = talking()
        // Bob's socket is gone, so only his heartbeat can tell him that Ann hung up.
        bob.app.webSocketClient().disconnect()
        ann.calls.hangUp()
        until { serverStatus(id) == "ended" }
        // Right after the server ends the call Bob is still Active, so the next wait shows the
        // heartbeat, not the socket, ends it.
        assertEquals(CallUiState.Active, bob.calls.uiState.value)
        until(step = Duration.ofMillis(500)) { over(bob.calls.uiState.value) }
    }

    @Test
    fun `E4 screen sharing starts after the system consent`() {
        talking(video = true)
        ann.calls.toggleScreenShare()
        // Hands the consent result over as the system screen would, with an empty Intent.
        ann.calls.onMediaProjectionResult(Activity.RESULT_OK, Intent())
        until { ann.calls.active.value?.screenSharing == true }
        val started = generateSequence { shadowOf(app).nextStartedService }.map { it.component?.className }.toList()
        assertTrue(ScreenShareService::class.java.name in started)
        ann.calls.toggleScreenShare()
        // Stopping is asserted without waiting, so the second toggle clears the flag at once.
        assertFalse(ann.calls.active.value!!.screenSharing)
    }

    /** A push handed to [user]'s messaging service as Firebase would. */
    private fun push(user: User, vararg data: Pair<String, String>) {
        // get() returns the service without running onCreate; the fields Hilt would inject are set
        // by hand to this user's objects.
        val service = Robolectric.buildService(QchatFirebaseMessagingService::class.java).get()
        service.callManager = user.calls
        service.chatRepo = user.app.chatRepository()
        service.tokenStorage = user.app.tokenStorage()
        service.wsClient = user.app.webSocketClient()
        // Calls onMessageReceived directly with the given pairs as the push's data map.
        service.onMessageReceived(RemoteMessage.Builder("qchat").setData(mapOf(*data)).build())
    }

    @Test
    fun `CA4 a call push makes the app ring while its socket is down`() {
        bob.app.webSocketClient().disconnect()
        // Waits until the server sees Bob offline, so the ring cannot reach him over the socket.
        until { !server.store.hub.isOnline(bob.id) }
        ann.calls.startOutgoing(bob.id, null, "bob", false)
        until { (ann.calls.active.value?.callId ?: 0L) > 0L }
        val id = ann.calls.active.value!!.callId
        // Bob must not ring before the push arrives.
        assertEquals(CallUiState.Idle, bob.calls.uiState.value)
        push(bob, "type" to "call", "callId" to "$id", "callerId" to "${ann.id}", "callerName" to "ann")
        until { bob.calls.uiState.value == CallUiState.Incoming }
        assertEquals(ann.id, bob.calls.active.value!!.peerUserId)
    }

    /** Bob's ring notification for call [id], as the ring service posts it. */
    private fun ringNotification(id: Long): android.app.Notification {
        // The ring service, its notification receiver and the incoming-call activity are injected
        // from Bob's graph.
        CallsTestApp.Components.graph = bob.app
        IncomingCallRingService.start(app, id, "ann", "Входящий звонок", isVideo = false)
        // Takes the ring service's start intent from the queue, skipping other services started
        // earlier.
        val started = generateSequence { shadowOf(app).nextStartedService }
            .first { it.component?.className == IncomingCallRingService::class.java.name }
        // Starts the service with that intent so it posts its notification.
        Robolectric.buildService(IncomingCallRingService::class.java, started).create().startCommand(0, 1)
        // single throws unless exactly one notification has an answer action.
        return shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
            .single { n -> n.actions?.any { it.title == "Ответить" } == true }
    }

    @Test
    fun `CA5 answer from the ring notification opens the call screen, which answers`() {
        val id = annRingsBob()
        ringNotification(id).actions.single { it.title == "Ответить" }.actionIntent.send()
        // peek leaves the intent queued, so the next line can take it.
        until { shadowOf(app).peekNextStartedActivity()?.component?.className == IncomingCallActivity::class.java.name }
        val opened = shadowOf(app).nextStartedActivity
        assertTrue(opened.getBooleanExtra("autoAnswer", false))
        // setup() brings the activity to resumed, where its auto-answer runs.
        val screen = Robolectric.buildActivity(IncomingCallActivity::class.java, opened).setup()
        try {
            until { ann.calls.uiState.value == CallUiState.Active && bob.calls.uiState.value == CallUiState.Active }
            assertEquals("answered", serverStatus(id))
        } finally {
            // Destroyed in finally so the activity never outlives the test, even when an assertion
            // fails.
            screen.destroy()
            idle()
        }
    }

    @Test
    fun `CA5 decline from the ring notification declines the call at the server`() {
        val id = annRingsBob()
        ringNotification(id).actions.single { it.title == "Отклонить" }.actionIntent.send()
        // Declining from the notification must reach the server and end Ann's side too.
        until { serverStatus(id) == "declined" && over(ann.calls.uiState.value) }
    }
}
