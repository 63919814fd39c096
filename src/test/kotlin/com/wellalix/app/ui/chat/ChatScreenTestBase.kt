/*
 * Sets up what the ChatScreen tests share and gives them helpers. ChatTestApp answers Hilt's
 * entry-point lookups from the fields of its Entry object. setUpChat fills those fields for each
 * test from a fresh DataTestComponent, after starting a StubServer and registering Bob, Cat and
 * Ann, after which the graph's repositories act as Ann. The helpers split into Ann's UI actions
 * through compose (show, type, menu, pick) and Bob's direct HTTP calls (bobCall, bobSends, seen),
 * and every wait goes through until(). tearDownChat undoes the setup in order: call, socket, view
 * model, server.
 */
package com.wellalix.app.ui.chat

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.core.content.FileProvider
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import com.wellalix.app.call.CallManager
import com.wellalix.app.call.CallManagerEntryPoint
import com.wellalix.app.call.GroupCallController
import com.wellalix.app.call.GroupCallControllerEntryPoint
import com.wellalix.app.data.api.BackendUrl
import com.wellalix.app.data.api.QchatApi
import com.wellalix.app.data.gif.GifRepository
import com.wellalix.app.data.local.SettingsStoreDrain
import com.wellalix.app.data.model.MessageDto
import com.wellalix.app.di.DataTestComponent
import com.wellalix.app.ui.gallery.GalleryApiEntryPoint
import com.wellalix.app.ui.theme.QchatTheme
import com.wellalix.stubserver.StubServer
import dagger.hilt.internal.GeneratedComponent
import dagger.hilt.internal.GeneratedComponentManager
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

/** The app's Hilt entry point for the chat screen's call manager, built on the test's data graph. */
class ChatTestApp : Application(), GeneratedComponentManager<Any> {
    /**
     * Every component request gets the same Entry object.
     */
    override fun generatedComponent(): Any = Entry

    /**
     * Its getters read the fields set per test, and each throws through !! if its field is null.
     */
    object Entry : GeneratedComponent, CallManagerEntryPoint, GifRepository.ApiEntryPoint, GalleryApiEntryPoint, GroupCallControllerEntryPoint {
        var manager: CallManager? = null
        var api: QchatApi? = null
        var graph: DataTestComponent? = null
        var group: GroupCallController? = null
        override fun callManager() = manager!!
        override fun qchatApi() = api!!
        override fun profileMusicUploadManager() = graph!!.profileMusicUploadManager()
        override fun webSocketClient() = graph!!.webSocketClient()
        override fun groupCallController() = group!!
    }
}

/**
 * What the ChatScreen tests share: the replacement server, the test's data graph and three users.
 * Ann is signed in and chats with Bob (and Cat); Bob's side goes straight to the server.
 */
abstract class ChatScreenTestBase {
    /**
     * The lowest order makes this the outermost rule, so it wraps the compose rule.
     */
    @get:Rule(order = -1)
    val drain = SettingsStoreDrain()
    @get:Rule
    open val compose = createAndroidComposeRule<ComponentActivity>()

    protected lateinit var server: StubServer
    protected lateinit var graph: DataTestComponent
    protected lateinit var bobToken: String
    /**
     * The ids stay 0 until setUpChat fills them.
     */
    protected var annId = 0L
    protected var bobId = 0L
    protected var bobChat = 0L
    protected var catChat = 0L
    private val http = OkHttpClient()
    protected val json = Json { ignoreUnknownKeys = true }
    /**
     * Set by show(); teardown reads it to wait out loading and cancel the view model.
     */
    protected var vm: ChatViewModel? = null

    /** FileProvider keeps the first test's folders for its authority; each test has its own. */
    @Before
    fun forgetFileProviderRoots() {
        FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.let { (it.get(null) as MutableMap<*, *>).clear() }
    }

    @Before
    fun setUpChat() = runBlocking {
        server = StubServer.start()
        // A global value, pointed at this test's server port before the graph is built.
        BackendUrl.base = server.baseUrl
        graph = DataTestComponent.create(RuntimeEnvironment.getApplication())
        val auth = graph.authRepository()
        val bob = auth.register("bob@test.example", "secret1", "Bob", "bob").getOrThrow()
        bobToken = bob.accessToken
        val cat = auth.register("cat@test.example", "secret1", "Cat", "cat").getOrThrow().user
        // Ann registers last; annSends and the chats below then act as her.
        annId = auth.register("ann@test.example", "secret1", "Ann", "ann").getOrThrow().user.id
        bobId = bob.user.id
        bobChat = graph.chatRepository().createChat(userId = bob.user.id).getOrThrow().id
        catChat = graph.chatRepository().createChat(userId = cat.id).getOrThrow().id
        ChatTestApp.Entry.api = graph.api()
        ChatTestApp.Entry.graph = graph
        // A new CallManager on this graph, so Entry hands out the current test's manager.
        ChatTestApp.Entry.manager = CallManager(
            RuntimeEnvironment.getApplication(), graph.chatRepository(), graph.authRepository(), graph.webSocketClient(),
            graph.tokenStorage(), graph.appPreferences(),
        )
    }

    @After
    fun tearDownChat() {
        // Ends any call locally without telling the peer or emitting an end event.
        ChatTestApp.Entry.manager?.hangUpLocal(notifyPeer = false, emitEnded = false)
        graph.webSocketClient().disconnect()
        var quiet = 0
        // Waits until loading has been false for more than 15 polls in a row, starting the count
        // over whenever a load is running; runCatching lets teardown go on if that times out.
        runCatching { until { if (vm?.loading?.value == true) quiet = 0 else quiet++; quiet > 15 } }
        vm?.viewModelScope?.cancel()
        ChatTestApp.Entry.manager?.scope?.cancel()
        // Runs what the cancellations posted to the main Looper before the server stops.
        shadowOf(Looper.getMainLooper()).idle()
        server.stop()
    }

    /** The chat on screen, its first load done; [left] counts the screen's onNavigateUp. */
    protected fun show(chatId: Long = bobChat, title: String = "Bob", type: String = "private", left: () -> Unit = {}) {
        // The view model reads chatId from its SavedStateHandle, just as it would from navigation.
        val model = ChatViewModel_Factory.newInstance(
            SavedStateHandle(mapOf("chatId" to chatId)), graph.chatRepository(), graph.authRepository(), graph.api(),
            graph.webSocketClient(), graph.tokenStorage(), graph.appUpdateManager(), graph.mediaDownloadManager(),
            graph.mediaGallerySaver(), RuntimeEnvironment.getApplication(),
        ).also { vm = it }
        compose.setContent {
            QchatTheme {
                // Any type other than private is passed as a group.
                ChatScreen(chatId, title, type != "private", type, {}, {}, {}, { _, _, _ -> }, left, model)
            }
        }
        // Returns only after the first load has finished.
        until { !model.loading.value }
    }

    protected fun until(cond: () -> Boolean) {
        // Ten seconds of wall-clock time, checked before each retry.
        val end = System.currentTimeMillis() + 10_000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            // Idling the main Looper on every round runs the work that the condition waits for.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /**
     * waitForIdle inside each poll lets the text compose before the nodes are counted.
     */
    protected fun shows(text: String) = until { compose.waitForIdle(); compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    protected fun bobCall(method: String, path: String, body: String? = null): String {
        val req = Request.Builder().url("${server.baseUrl}/api/$path").header("Authorization", "Bearer $bobToken")
            .method(method, body?.toRequestBody("application/json".toMediaType())).build()
        // A non-2xx response fails with the path and status code.
        return http.newCall(req).execute().use { check(it.isSuccessful) { "$path: ${it.code}" }; it.body!!.string() }
    }

    protected fun bobSends(text: String): MessageDto =
        json.decodeFromString(bobCall("POST", "chats/$bobChat/messages", """{"body":"$text"}"""))

    /**
     * Bob's view of the chat's messages, read straight from the server.
     */
    protected fun seen(chatId: Long = bobChat): List<MessageDto> = json.decodeFromString(bobCall("GET", "chats/$chatId/messages"))

    protected fun annSends(text: String) = runBlocking { graph.chatRepository().sendMessage(bobChat, text).getOrThrow() }

    /** A long press on a message's bubble, then an item of its action menu. */
    protected fun menu(text: String, item: String) {
        shows(text)
        // Long-presses the first match, which is the bubble when the text is on screen only once.
        compose.onAllNodesWithText(text)[0].performTouchInput { longClick() }
        shows(item)
        // Scrolling first brings items of a long menu into view before the click.
        compose.onNodeWithText(item).performScrollTo().performClick()
    }

    /** The header's "more" menu, then one of its items. */
    protected fun headerMenu(item: String) {
        compose.onNodeWithContentDescription("Ещё").performClick()
        shows(item)
        compose.onNodeWithText(item).performScrollTo().performClick()
    }

    /** The composer is an EditText (custom emoji spans) inside the screen. */
    protected fun editText(v: View = compose.activity.window.decorView): EditText? = v as? EditText
        ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { editText(g.getChildAt(it)) } }

    protected fun type(text: String) {
        // setText must run on the UI thread because the composer is a View.
        compose.runOnUiThread { editText()!!.setText(text) }
        compose.onNodeWithContentDescription("Отправить").performClick()
    }

    /** The attach button, the sheet's [tab] and its "Все", then the system picker answers with a file the test made. */
    protected fun pick(tab: String?, name: String) {
        compose.onNodeWithContentDescription("Вложение").performClick()
        shows("Все")
        tab?.let { compose.onNodeWithText(it).performClick(); compose.waitForIdle() }
        compose.onNodeWithText("Все").performClick()
        compose.waitForIdle()
        // A 2048-byte file in the activity's cache stands as the picked item.
        val file = File(compose.activity.cacheDir, name).apply { writeBytes(ByteArray(2048) { it.toByte() }) }
        val shadow = shadowOf(compose.activity)
        // The sheet's last step started an activity for a result; the shadow answers that intent
        // with the file's Uri as if the user had picked it.
        shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }
}
