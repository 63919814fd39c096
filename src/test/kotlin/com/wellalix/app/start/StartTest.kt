/*
 * Exercises the app end to end under Robolectric against a stub server started once for the whole
 * class: launch and sign-in, tabs, presence, calls, language, app lock, notification and link
 * intents, sharing, updates, invites, radio and safe mode. Most tests first register accounts
 * through the app's own repositories with offMain, launch MainActivity with a plain or deep-link
 * intent, then poll with await until a text or a content description shows. await and offMain both
 * pump the main looper and StartHost's services, because Robolectric runs neither unless told to.
 * The server's side is checked over its HTTP API with another account's token through getAs.
 * tearDown resets the stored preferences, closes the scenario and disconnects the socket, so each
 * test starts from the same state.
 */
package com.wellalix.app.start

import com.wellalix.app.BuildConfig
import com.wellalix.app.MainActivity
import com.wellalix.app.QchatApp

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import okhttp3.OkHttpClient
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import android.Manifest
import okhttp3.Request
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.swipeUp
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import com.wellalix.app.call.CallManagerEntryPoint
import com.wellalix.app.data.api.BackendUrl
import com.wellalix.app.data.local.AppLanguage
import com.wellalix.app.data.local.SettingsStoreDrain
import com.wellalix.app.entertainment.EntertainmentMediaService
import com.wellalix.app.entertainment.YoutubeOpenBus
import com.wellalix.app.media.DraftAttachStore
import com.wellalix.app.util.CrashGuard
import com.wellalix.app.update.ApkUpdateService
import com.wellalix.app.update.UpdateDownloadUiState
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import com.wellalix.app.notify.ActiveChatTracker
import com.wellalix.app.notify.QchatWsService
import com.wellalix.app.ui.ChatNavArgs
import com.wellalix.app.ui.qpay.QpayDeepLink
import com.wellalix.app.ui.components.IncomingShareDeps
import com.wellalix.app.ui.settings.SettingsViewModel
import com.wellalix.stubserver.StubServer
import dagger.hilt.android.EntryPointAccessors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The start (jobs E1, E2, E6–E10, DL1–DL6, and a chat opened from main): QchatApp builds its Hilt graph against the replacement
 * server, and MainActivity runs its root, navigation and main shell on it.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = QchatApp::class)
class StartTest {
    /**
     * Order -1, the same as the default order the compose rule gets and below the host's 1, so
     * this rule wraps StartHost and the host's setup and teardown run inside it.
     */
    @get:Rule(order = -1)
    val drain = SettingsStoreDrain()
    @get:Rule
    val compose = createEmptyComposeRule()
    /**
     * Innermost rule: creates the startup provider before each test and, after it, destroys
     * running services and resets the process state.
     */
    @get:Rule(order = 1)
    val host = StartHost()

    /**
     * Stays null in a test that never launches, which is why tearDown closes it null-safely.
     */
    private var scenario: ActivityScenario<MainActivity>? = null
    private val app: QchatApp get() = RuntimeEnvironment.getApplication() as QchatApp
    /**
     * Looked up anew on each use from the current application, so it always reaches the graph of
     * the app this test runs.
     */
    private val deps get() = EntryPointAccessors.fromApplication(app, IncomingShareDeps::class.java)

    companion object {
        // Assigned in startServer before any test runs; each test reads its baseUrl, its store and
        // publishRelease.
        private lateinit var server: StubServer

        /** Before any QchatApp is made: its graph reads the backend's address when it is built. */
        @JvmStatic
        @BeforeClass
        fun startServer() {
            server = StubServer.start()
            BackendUrl.base = server.baseUrl
        }

        @JvmStatic
        @AfterClass
        fun stopServer() = server.stop()
    }

    @After
    fun tearDown() {
        // The settings store outlives the test: the language (the system's, English here) and the lock
        // go back to their defaults.
        offMain {
            deps.appPreferences().setLanguage(AppLanguage.SYSTEM)
            deps.appPreferences().setAppLockEnabled(false)
            deps.appPreferences().setAppLockPinHash("")
        }
        // Closing the scenario destroys the activity.
        scenario?.close()
        // The signed-in socket would keep reconnecting after the server stops; its state changes
        // would keep later compose tests from going idle.
        EntryPointAccessors.fromApplication(app, CallManagerEntryPoint::class.java).callManager().wsClient.disconnect()
        // Runs whatever the close and the disconnect posted to the main thread, so nothing is left
        // pending for the next test.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Records the scenario for tearDown and the view helpers; with no argument it launches
     * MainActivity with a plain intent.
     */
    private fun launch(intent: Intent = Intent(app, MainActivity::class.java)): ActivityScenario<MainActivity> =
        ActivityScenario.launch<MainActivity>(intent).also { scenario = it }

    /**
     * Server answers come back through the main looper, which Robolectric runs only when told; the
     * screens' delays (the splash holds 1.4 s) run on the compose test clock.
     */
    private fun await(check: () -> Boolean) {
        // A deadline of 15 s of wall time. When it passes, the failure message carries the printed
        // semantics tree of the first root, which shows the screen the test stuck on.
        val end = System.currentTimeMillis() + 15_000
        while (!check()) {
            check(System.currentTimeMillis() < end) { "timed out: " + compose.onAllNodes(isRoot()).onFirst().printToString() }
            // One round runs the looper, the started services, 100 ms of compose clock (so the
            // splash's 1.4 s takes about 14 rounds) and a wait for idle, then sleeps 20 ms so that
            // the server's threads can answer.
            shadowOf(Looper.getMainLooper()).idle()
            host.runServices()
            compose.mainClock.advanceTimeBy(100)
            compose.waitForIdle()
            Thread.sleep(20)
        }
    }

    /**
     * Runs a suspend block on an IO coroutine and polls for it to complete, pumping the main
     * looper and services every 10 ms but not the compose clock. runBlocking is reached only after
     * the job has completed, so it just returns the result or rethrows the block's exception. It
     * throws IllegalStateException after 15 s.
     */
    private fun <T> offMain(block: suspend () -> T): T {
        val job = CoroutineScope(Dispatchers.IO).async { block() }
        val end = System.currentTimeMillis() + 15_000
        while (!job.isCompleted) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            host.runServices()
            Thread.sleep(10)
        }
        return runBlocking { job.await() }
    }

    /**
     * Whole-text match on any semantics node; substring matches are used explicitly where needed,
     * as in E5 and SH1.
     */
    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    /** The bottom bar's tabs are named by their icons' descriptions. */
    private fun tab(label: String) = compose.onNodeWithContentDescription(label)

    /**
     * Unlike tab, this does not fail when no node matches, so it can be polled.
     */
    private fun tabShown(label: String) = compose.onAllNodesWithContentDescription(label).fetchSemanticsNodes().isNotEmpty()

    /**
     * The label plus an editable action picks out the field itself rather than the label's text
     * node.
     */
    private fun field(label: String) = compose.onNode(hasText(label) and hasSetTextAction())

    /** A signed-in user, made through the app's own AuthRepository (registering signs in). */
    private fun signedIn(name: String) = offMain {
        deps.authRepository().register("$name@start.example", "secret1", name, name).getOrThrow().user
    }

    @Test
    fun `E1 launch goes from the splash to sign-in`() {
        launch()
        // With no account signed in, the splash gives way to the sign-in screen.
        await { shown("Войти") }
        // The main shell must not appear before sign-in.
        assertFalse(tabShown("Chats"))
    }

    @Test
    fun `E8 registers through the sign-in screen, lands on main and switches tabs`() {
        launch()
        await { shown("Регистрация") }
        compose.onNodeWithText("Регистрация").performClick()
        field("Имя").performTextInput("Eve")
        field("Логин").performTextInput("eve")
        field("E-mail").performTextInput("eve@start.example")
        field("Пароль").performTextInput("secret1")
        compose.onNodeWithText("Создать аккаунт").performScrollTo().performClick()
        // The Calls tab appears only on the main shell, so it marks that registration went
        // through.
        await { tabShown("Calls") }
        tab("Calls").performClick()
        await { shown("Вызовы") }
        tab("Settings").performClick()
        await { shown("О приложении") }
        // Switching to Settings replaces the calls content rather than stacking over it.
        assertFalse(shown("Вызовы"))
    }

    @Test
    fun `E9 the QPay tab's long press opens the wallet sheet, whose history action opens QPay there`() {
        // The account is registered before launch, so the app starts already signed in and skips
        // the auth screens.
        signedIn("kim")
        launch()
        await { tabShown("QPay") }
        // The long click goes through touch input because it is a gesture, not a semantics action.
        tab("QPay").performTouchInput { longClick() }
        await { shown("Кошелёк QPay") }
        compose.onNodeWithText("Баланс / история").performClick()
        // Passes once the sheet has closed and no QPay deep link is left pending, so the history
        // action's request has been taken up.
        await { !shown("Кошелёк QPay") && !QpayDeepLink.hasPending() }
    }

    @Test
    fun `E10 the profile tab shows the profile editor`() {
        signedIn("lea")
        launch()
        await { tabShown("Settings") }
        // The profile tab shows the user's initial; the stories row above holds the same letter.
        compose.onAllNodesWithText("L").onLast().performClick()
        await { shown("Сменить аватар") }
    }

    @Test
    fun `E2 the activity in front marks the app foreground, goes online and runs the socket service`() {
        val me = signedIn("fay")
        val s = launch()
        // Waits both for the main shell and for the server's hub to count this user as online,
        // which shows that the app's socket connected.
        await { tabShown("Chats") && server.store.hub.isOnline(me.id) }
        assertTrue(ActiveChatTracker.appInForeground)
        // The app asked for the socket service and StartHost is running it now.
        assertTrue(QchatWsService::class.java.name in host.services)
        // Moving to CREATED stops the activity, which must clear the foreground flag.
        s.moveToState(Lifecycle.State.CREATED)
        assertFalse(ActiveChatTracker.appInForeground)
    }

    @Test
    fun `E3 leaving the app during a video call enters picture-in-picture`() {
        // The full registration result is kept because its access token is needed to answer the
        // call as that user.
        val ned = offMain { deps.authRepository().register("ned@start.example", "secret1", "Ned", "ned").getOrThrow() }
        val me = signedIn("mia")
        // Registering mia after ned leaves mia as the app's account; the chat is made with ned
        // from that account.
        val chat = offMain { deps.chatRepository().createChat(userId = ned.user.id).getOrThrow() }
        // Grants both permissions ahead of time, so a video call can start without a permission
        // prompt.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
        val calls = EntryPointAccessors.fromApplication(app, CallManagerEntryPoint::class.java).callManager()
        val s = launch()
        await { tabShown("Chats") && server.store.hub.isOnline(me.id) }
        // startCall is made on the main thread, inside the activity's callback.
        s.onActivity { calls.startCall(chat.id, ned.user.id, "Ned", video = true) }
        // A call id above zero means the server has created the call.
        await { (calls.active.value?.callId ?: 0L) > 0L }
        // Ned answers on his own device; the caller's call goes on to connect.
        val answer = Request.Builder().url("${server.baseUrl}/api/calls/${calls.active.value!!.callId}/answer")
            .header("Authorization", "Bearer ${ned.accessToken}")
            .post("""{"sdpAnswer":"v=0"}""".toRequestBody("application/json".toMediaType())).build()
        // The answer is posted through offMain so that its blocking HTTP call stays off the main
        // looper.
        offMain { OkHttpClient().newCall(answer).execute().use { it.isSuccessful } }
        await { calls.shouldEnterPip() }
        // Going from resumed to STARTED pauses the activity, as leaving the app does, and that
        // step is where it must enter picture-in-picture.
        s.moveToState(Lifecycle.State.STARTED)
        s.onActivity { assertTrue(it.isInPictureInPictureMode) }
        // Hangs up only on this side, without telling the peer or emitting an end, so the call
        // does not carry over into later tests.
        calls.hangUpLocal(notifyPeer = false, emitEnded = false)
    }

    @Test
    fun `E6 the language setting is applied to the whole app`() {
        signedIn("gus")
        // The language is stored before launch, so the first screens already use it.
        offMain { deps.appPreferences().setLanguage(AppLanguage.RU) }
        launch()
        // The tabs' content descriptions must come out in Russian; tearDown sets the language back
        // to the system's afterwards.
        await { tabShown("Чаты") && tabShown("Настройки") }
        assertFalse(tabShown("Chats"))
    }

    @Test
    fun `E7 a locked app asks for its PIN and opens with it`() {
        signedIn("hal")
        offMain {
            // The PIN is stored as a hash made by SettingsViewModel.sha256Hex; the typed PIN has
            // to match it.
            deps.appPreferences().setAppLockPinHash(SettingsViewModel.sha256Hex("1234"))
            deps.appPreferences().setAppLockEnabled(true)
        }
        launch()
        await { shown("Qchat заблокирован") }
        // Typing the PIN unlocks without a separate confirm step, which the await below relies on.
        field("PIN-код").performTextInput("1234")
        await { !shown("Qchat заблокирован") && tabShown("Chats") }
    }

    @Test
    fun `DL1 a notification's open-chat request opens that chat after the start`() {
        val jon = signedIn("jon")
        // The second registration leaves ivy as the app's account, and the chat with jon is made
        // from it.
        signedIn("ivy")
        val chat = offMain { deps.chatRepository().createChat(userId = jon.id).getOrThrow() }
        val intent = Intent(app, MainActivity::class.java)
            .putExtra(MainActivity.EXTRA_OPEN_CHAT_ID, chat.id)
            .putExtra(MainActivity.EXTRA_OPEN_CHAT_TITLE, "Saved")
            .putExtra(MainActivity.EXTRA_FOCUS_COMPOSER, true)
            .putExtra(MainActivity.EXTRA_OPEN_MESSAGE_ID, 7L)
        // Straight after launch the activity still holds the open-chat request, because the start
        // has not finished yet.
        launch(intent).onActivity { assertTrue(it.hasPendingOpenChat()) }
        // The title from the intent reaches the chat's navigation arguments once the start is
        // done.
        await { ChatNavArgs.chatTitle(chat.id, fallback = "") == "Saved" }
        scenario!!.onActivity { assertFalse(it.hasPendingOpenChat()) }
        // The chat screen took both requests: the composer has the focus, the message was looked for.
        await { composerFocused() }
        // Both take calls come back empty because the chat screen has already taken the focus and
        // scroll requests.
        assertFalse(ChatNavArgs.takeFocusComposer(chat.id))
        assertEquals(null, ChatNavArgs.takeScrollToMessage(chat.id))
    }

    private fun composerFocused(): Boolean {
        var focused = false
        // Reads the focus on the main thread inside onActivity and passes it out through the
        // captured variable.
        scenario!!.onActivity { focused = editText(it.window.decorView)?.isFocused == true }
        return focused
    }

    @Test
    fun `DL2 a story notification opens that user's stories`() {
        val ola = signedIn("ola")
        // pam, registered last, is the app's account and is sent to ola's stories.
        signedIn("pam")
        launch(Intent(app, MainActivity::class.java)
            .putExtra(MainActivity.EXTRA_OPEN_STORY_USER_ID, ola.id)
            .putExtra(MainActivity.EXTRA_OPEN_STORY_USER_NAME, "Ola"))
        await { ChatNavArgs.storyName(ola.id, fallback = "") == "Ola" }
        // The activity's own open-story request has been consumed by the time the stories screen
        // has the name.
        scenario!!.onActivity { assertEquals(null, it.consumeOpenStory()) }
    }

    @Test
    fun `DL3 a calls notification opens the calls tab`() {
        signedIn("quin")
        // A bare boolean extra under the key openCalls, not one of MainActivity's constants.
        launch(Intent(app, MainActivity::class.java).putExtra("openCalls", true))
        await { shown("Вызовы") }
    }

    @Test
    fun `DL4 openTab=clips opens the entertainment tab`() {
        signedIn("rex")
        launch(Intent(app, MainActivity::class.java).putExtra("openTab", "clips"))
        // Asserts only the Fun tab's placeholder text, so the route to the tab is what is tested.
        await { shown("Развлечения откроются после приглашений") }
    }

    @Test
    fun `DL5 a channel invite link opens the join search with its token`() {
        signedIn("sam")
        // An ACTION_VIEW intent aimed at MainActivity with the invite link, whose token is the
        // path's last segment.
        launch(Intent(Intent.ACTION_VIEW, Uri.parse("https://join.example/j/Ab_3-x"), app, MainActivity::class.java))
        await { shown("Присоединиться к каналу") }
        // The whole link is shown on the join screen.
        assertTrue(shown("https://join.example/j/Ab_3-x"))
    }

    @Test
    fun `DL6 a YouTube link goes to the entertainment tab with the video for its player`() {
        signedIn("tia")
        launch(Intent(Intent.ACTION_VIEW, Uri.parse("https://qchat.example/yt.html?v=dQw4w9WgXcQ"), app, MainActivity::class.java))
        // The link must end on the entertainment tab, as the clips route in DL4 does.
        await { shown("Развлечения откроются после приглашений") }
        // ClipsScreen took the video off the bus for its view model's player.
        scenario!!.onActivity { assertEquals(null, it.consumeOpenYtVideo()) }
        // The shared bus is empty too, which clears it for later tests.
        assertEquals(null, YoutubeOpenBus.consume())
    }

    /** The composer is an EditText (custom emoji spans) inside the chat screen. */
    private fun editText(v: View): EditText? = v as? EditText
        ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { editText(g.getChildAt(it)) } }

    @Test
    fun `E1 opens a chat from main, sends a message that the other user receives and shows the answer live`() {
        // uma's full result is kept for her access token, which is used to read and post as her.
        val uma = offMain { deps.authRepository().register("uma@start.example", "secret1", "Uma", "uma").getOrThrow() }
        signedIn("vic")
        val chat = offMain { deps.chatRepository().createChat(userId = uma.user.id).getOrThrow() }
        launch()
        // The chat row shows the other member's name.
        await { shown("Uma") }
        // The first node with the name is the chat row that gets opened.
        compose.onAllNodesWithText("Uma").onFirst().performClick()
        await { editTextShown() }
        scenario!!.onActivity { editText(it.window.decorView)!!.setText("hello from the start") }
        compose.onNodeWithContentDescription("Отправить").performClick()
        // Polls the server as uma until the raw JSON body contains the message, so it passes only
        // once the send has reached the server.
        await { "hello from the start" in messagesAs(uma.accessToken, chat.id) }
        // Uma answers on her own device; the open chat shows it as it comes over the socket.
        val answer = Request.Builder().url("${server.baseUrl}/api/chats/${chat.id}/messages")
            .header("Authorization", "Bearer ${uma.accessToken}")
            .post("""{"body":"hi back","type":"text"}""".toRequestBody("application/json".toMediaType())).build()
        // Posted as uma over HTTP from off the main looper; the app must show it through its
        // socket, without reloading.
        offMain { OkHttpClient().newCall(answer).execute().use { it.isSuccessful } }
        await { shown("hi back") }
    }

    private fun editTextShown(): Boolean {
        var found = false
        scenario!!.onActivity { found = editText(it.window.decorView) != null }
        return found
    }

    /** The chat's messages as the other user reads them from the server. */
    private fun messagesAs(token: String, chatId: Long): String = getAs(token, "chats/$chatId/messages")

    /**
     * Sends a GET, or a POST with a JSON body when post is given, with the bearer token, and
     * returns the body as raw text; body!! throws if the response carries none.
     */
    private fun getAs(token: String, path: String, post: String? = null): String {
        val req = Request.Builder().url("${server.baseUrl}/api/$path").header("Authorization", "Bearer $token")
            .apply { post?.let { post(it.toRequestBody("application/json".toMediaType())) } }.build()
        return OkHttpClient().newCall(req).execute().use { it.body!!.string() }
    }

    @Test
    fun `U2 the update offered in About downloads from the start when Обновить is tapped`() {
        signedIn("ugo")
        // A small but whole APK (a ZIP over 100 KB, as the integrity check wants).
        val apk = ByteArrayOutputStream().also { out ->
            ZipOutputStream(out).use { zip -> zip.putNextEntry(ZipEntry("classes.dex")); zip.write(kotlin.random.Random(7).nextBytes(150_000)) }
        }.toByteArray()
        launch()
        // A new user is first shown the guide, which they skip.
        await { shown("Пропустить") }
        // The guide covers the tabs, so it must be skipped first.
        compose.onNodeWithText("Пропустить").performClick()
        tab("Settings").performClick()
        await { shown("О приложении") }
        // Published after About is on screen, so the check below is the one that finds it.
        server.publishRelease(935, "1.0.935", "fixes", apk)
        try {
            // The settings list is scrolled to its end, where its last rows stand above the bottom bar.
            repeat(4) { compose.onNode(hasScrollAction()).performTouchInput { swipeUp(startY = centerY, endY = top) } }
            compose.onNodeWithText("О приложении").performClick()
            await { shown("Проверить") }
            compose.onNodeWithText("Проверить").performClick()
            await { shown("Новая версия: 1.0.935") }
            // onLast picks the last of the nodes that read Обновить.
            compose.onAllNodesWithText("Обновить").onLast().performClick()
            await { ApkUpdateService.state.value is UpdateDownloadUiState.Ready }
            // The downloaded file must be byte for byte the published APK.
            assertArrayEquals(apk, File((ApkUpdateService.state.value as UpdateDownloadUiState.Ready).apkPath).readBytes())
        } finally {
            // Runs even when the test fails: puts the app's own version back as the server's
            // release, so later tests are not offered an update.
            server.publishRelease(BuildConfig.VERSION_CODE, BuildConfig.VERSION_NAME)
        }
    }

    @Test
    fun `A12 an invite link's code is claimed by the account registered after it`() {
        // Registered through the app as well, so host's account is signed in and its invite code
        // is known.
        val host = offMain { deps.authRepository().register("host@start.example", "secret1", "host", "host").getOrThrow() }
        // An ACTION_VIEW intent for the server's invite path, carrying host's code.
        launch(Intent(Intent.ACTION_VIEW, Uri.parse("${server.baseUrl}/i/${host.user.inviteCode}"), app, MainActivity::class.java))
        await { tabShown("Chats") }
        // The guest registers after the link has been opened; this registration is the one that
        // claims the code.
        signedIn("guest")
        // A substring check on the raw JSON of host's invite stats.
        assertTrue("\"invitedCount\":1" in getAs(host.accessToken, "users/me/invite"))
    }

    @Test
    fun `SH1 a text shared from another app goes into the composer of the chat picked for it`() {
        val pal = signedIn("pal")
        signedIn("wes")
        // The chat must exist before launch so the share's chat picker can list it.
        offMain { deps.chatRepository().createChat(userId = pal.id).getOrThrow() }
        launch(Intent(app, MainActivity::class.java).setAction(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "shared words"))
        // Waits for the share prompt and for more than one node with pal's name, so that the
        // picker's entry is on screen beside the list's row.
        await { tabShown("Chats") && shown("Отправить в Qchat") && compose.onAllNodesWithText("pal").fetchSemanticsNodes().size > 1 }
        // The last node named pal is the one clicked.
        compose.onAllNodesWithText("pal").onLast().performClick()
        // The shared text must land in the composer as it is.
        await { composerText() == "shared words" }
    }

    private fun composerText(): String? {
        var text: String? = null
        scenario!!.onActivity { text = editText(it.window.decorView)?.text?.toString() }
        return text
    }

    @Test
    fun `SH1 two images shared from another app become the draft attachments of the chat picked for them, which sends them`() {
        val kai = offMain { deps.authRepository().register("kai@start.example", "secret1", "kai", "kai").getOrThrow() }
        signedIn("zed")
        val chat = offMain { deps.chatRepository().createChat(userId = kai.user.id).getOrThrow() }
        // Two 3-byte files in the cache dir, passed on as file URIs.
        val images = listOf("a.png", "b.png").map { Uri.fromFile(File(app.cacheDir, it).apply { writeBytes(byteArrayOf(1, 2, 3)) }) }
        launch(Intent(app, MainActivity::class.java).setAction(Intent.ACTION_SEND_MULTIPLE).setType("image/*")
            .putParcelableArrayListExtra(Intent.EXTRA_STREAM, ArrayList(images)))
        await { tabShown("Chats") && shown("Отправить в Qchat") && compose.onAllNodesWithText("kai").fetchSemanticsNodes().size > 1 }
        compose.onAllNodesWithText("kai").onLast().performClick()
        await { editTextShown() }
        // Both images are stored as the chat's draft as soon as the chat opens.
        assertEquals(2, offMain { DraftAttachStore.get(app).load(chat.id) }.size)
        // Back in the list, the chat's row tells of the draft, which leaving the chat kept.
        scenario!!.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        // The chat list's row for the chat reports the draft of two photos.
        await { shown("Черновик: 2 фото") }
        Thread.sleep(500) // the chat screen's own save of its draft on leaving, on an IO thread
        // The draft still holds two after the chat screen's own save on leaving.
        assertEquals(2, offMain { DraftAttachStore.get(app).load(chat.id) }.size)
        // In the chat they stand over the composer: one is taken out, the other goes with a caption.
        compose.onNodeWithText("Черновик: 2 фото").performClick()
        // Both draft attachments show above the composer.
        await { compose.onAllNodesWithContentDescription("Вложение черновика").fetchSemanticsNodes().size == 2 }
        // The first attachment's remove button takes it out of the draft.
        compose.onAllNodesWithContentDescription("Убрать вложение").onFirst().performClick()
        await { compose.onAllNodesWithContentDescription("Вложение черновика").fetchSemanticsNodes().size == 1 }
        scenario!!.onActivity { editText(it.window.decorView)!!.setText("from the share") }
        compose.onNodeWithContentDescription("Отправить").performClick()
        // Waits until the server has the captioned message, read as kai.
        await { "\"body\":\"from the share\"" in messagesAs(kai.accessToken, chat.id) }
        // Exactly one image message must reach the server, since one of the two attachments was
        // removed.
        assertEquals(1, Regex("\"type\":\"image\"").findAll(messagesAs(kai.accessToken, chat.id)).count())
        scenario!!.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        // After the send, no row text anywhere mentions a draft.
        await { tabShown("Chats") && compose.onAllNodesWithText("Черновик", substring = true).fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun `C12 on main the new-chat button stands above the bottom bar, and a tap on its middle opens its menu`() {
        signedIn("ora")
        launch()
        await { tabShown("Chats") }
        // Tapping the new-chat button by its description clicks the centre of its bounds.
        compose.onNodeWithContentDescription("Написать").performClick()
        // The menu's Group entry shows that the tap reached the button.
        await { shown("Group") }
    }

    @Test
    fun `CL12 on main the mini bar stands above the bottom bar, and taps on the middle of its equaliser and stop buttons reach them`() {
        val friend = offMain { deps.authRepository().register("xan@start.example", "secret1", "xan", "xan").getOrThrow() }
        val yan = signedIn("yan")
        // kai-style claim: xan posts yan's invite code to the server, so yan has one claimed
        // invite before launch.
        getAs(friend.accessToken, "invite/claim", """{"code":"${yan.inviteCode}"}""")
        // Writes a radio catalog into the stub server's data directory with a single country and a
        // single station whose stream is served by the stub server.
        File(server.store.dataDir, "app/data/radio-catalog.json").apply { parentFile!!.mkdirs() }.writeText(
            """{"defaultCountry":"ru","countries":[{"id":"ru","title":"Россия"}],"stations":{"ru":[{"id":"ru1","title":"Волна один","streamUrl":"${server.baseUrl}/radio/ru1"}]}}""",
        )
        launch()
        await { tabShown("Fun") }
        tab("Fun").performClick()
        await { shown("Радио") }
        compose.onNodeWithText("Радио").performClick()
        await { shown("Волна один") }
        // The station's title may show on several nodes; only the clickable one starts playback.
        compose.onNode(hasText("Волна один") and hasClickAction()).performClick()
        // tabShown matches any content description, here the equaliser button on the mini bar.
        await { tabShown("Эквалайзер") }
        compose.onNodeWithContentDescription("Эквалайзер").performClick()
        // A preset name in the equaliser shows that the tap reached it.
        await { shown("Рок") }
        // The stop button (no description) stands right of the equaliser's.
        val eq = compose.onNodeWithContentDescription("Эквалайзер").fetchSemanticsNode().boundsInRoot
        // The stop button has no description, so it is found as the clickable node with the same
        // top as the equaliser button whose left edge is at or beyond the equaliser's right edge.
        compose.onNode(hasClickAction() and SemanticsMatcher("right of the equaliser") { it.boundsInRoot.let { b -> b.top == eq.top && b.left >= eq.right } })
            .performClick()
        // With the player released, the stop tap has reached the service.
        await { EntertainmentMediaService.exoPlayerOrNull() == null }
    }

    @Test
    fun `E5 a crash at start puts the next start in safe mode, which shows the crash, and continuing leaves it`() {
        // The crash goes through the crash guard's handler alone (not the ones earlier tests' apps chained).
        val handler = Thread.getDefaultUncaughtExceptionHandler()
        // With no default handler left, CrashGuard.install has nothing earlier to pass the crash
        // on to.
        Thread.setDefaultUncaughtExceptionHandler(null)
        try {
            CrashGuard.install(app)
            // Calls the installed handler directly with the exception, so the crash is recorded
            // without the test thread dying.
            Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), IllegalStateException("boom at start"))
        } finally {
            // Put back whatever handler was there before, even if the crash call throws.
            Thread.setDefaultUncaughtExceptionHandler(handler)
        }
        launch()
        // The next launch starts in safe mode, since a crash was recorded.
        await { shown("Безопасный режим") }
        // The recorded message shows as part of a longer text.
        compose.onNode(hasText("boom at start", substring = true)).assertExists()
        compose.onNodeWithText("Продолжить").performClick()
        // Continuing leaves safe mode and goes on to sign-in, as a normal start with no account
        // does.
        await { shown("Войти") }
        // The crash record no longer asks for safe mode on the next start.
        assertFalse(CrashGuard.shouldUseSafeMode(app))
    }
}
