/*
 * Drives one scripted run of the app under Robolectric against a local stub server, from the
 * splash through registration, every main tab, a chat and an update download, and saves a numbered
 * PNG of each screen it reaches. Robolectric moves nothing on its own, so await and shot both pump
 * the main looper, the host's started services and the compose clock on each round. shot then
 * draws the window's decor view, first in software and then through a hardware renderer if that
 * fails. One counter numbers the files in the order the screens are shot. An assumption skips the
 * whole class unless the qchat.shots property names an output folder.
 */
package com.wellalix.app.start

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.HardwareRenderer
import android.graphics.PixelFormat
import android.graphics.RenderNode
import android.hardware.HardwareBuffer
import android.media.ImageReader
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.compose.ui.test.onFirst
import com.wellalix.app.ui.components.IncomingShareDeps
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import android.os.Looper
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeUp
import androidx.test.core.app.ActivityScenario
import com.wellalix.app.BuildConfig
import com.wellalix.app.MainActivity
import com.wellalix.app.QchatApp
import com.wellalix.app.call.CallManagerEntryPoint
import com.wellalix.app.data.api.BackendUrl
import com.wellalix.app.data.local.SettingsStoreDrain
import com.wellalix.stubserver.StubServer
import dagger.hilt.android.EntryPointAccessors
import com.wellalix.app.update.ApkUpdateService
import com.wellalix.app.update.UpdateDownloadUiState
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.random.Random
import org.junit.After
import org.junit.AfterClass
import org.junit.Assume.assumeTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start command (README): the replacement server on 127.0.0.1, then QchatApp and MainActivity
 * under Robolectric pointed at it, going through the app's first screens and writing a PNG of each
 * to the folder named by -Dqchat.shots. Without that property (the normal suite) it is skipped.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = QchatApp::class, qualifiers = "w360dp-h780dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartShots {
    /**
     * Order -1, the same as the default order the compose rule gets and below the host's 1, so
     * this rule wraps StartHost: the host's before runs after this rule has started, and its after
     * runs before this rule ends.
     */
    @get:Rule(order = -1)
    val drain = SettingsStoreDrain()
    @get:Rule
    val compose = createEmptyComposeRule()
    /**
     * Innermost rule: the startup provider is created after the outer rules are set up and before
     * the test launches the activity.
     */
    @get:Rule(order = 1)
    val host = StartHost()

    companion object {
        // Read once when the class loads; null means no output folder was given.
        private val out: String? = System.getProperty("qchat.shots")
        private var server: StubServer? = null

        @JvmStatic
        @BeforeClass
        fun startServer() {
            // A failed assumption in a BeforeClass method marks the whole class as skipped, so
            // neither the server nor the test runs without the property.
            assumeTrue("run with -Dqchat.shots=<folder>", out != null)
            // The backend address is set here, before the test launches the app.
            server = StubServer.start().also { BackendUrl.base = it.baseUrl }
            println("Stub server on ${BackendUrl.base}, screens to ${File(out!!).absolutePath}")
        }

        @JvmStatic
        @AfterClass
        fun stopServer() {
            // Null-safe because startServer may have stopped at the assumption before any server
            // was made.
            server?.stop()
        }
    }

    /**
     * Set by start() before the first shot; shot, decor and tearDown all read it.
     */
    private lateinit var scenario: ActivityScenario<MainActivity>
    /**
     * Prefixes each file, so the first two screens become 01-splash.png and 02-auth.png.
     */
    private var count = 0

    @After
    fun tearDown() {
        val app = RuntimeEnvironment.getApplication()
        // The socket is disconnected before the scenario closes, and the final idle runs the
        // callbacks that the close and the disconnect queued.
        EntryPointAccessors.fromApplication(app, CallManagerEntryPoint::class.java).callManager().wsClient.disconnect()
        scenario.close()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Polls for up to 15 s of wall time. Each round runs the main looper, the host's services, 100
     * ms of compose clock and a wait for idle, then sleeps 20 ms so that other threads, such as
     * the server's, can answer. Past the deadline with the check still false, it throws
     * IllegalStateException("timed out").
     */
    private fun await(check: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!check()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            host.runServices()
            compose.mainClock.advanceTimeBy(100)
            compose.waitForIdle()
            Thread.sleep(20)
        }
    }

    /**
     * Exact, whole-text match: true if any semantics node carries this text.
     */
    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    /**
     * The bottom bar's tabs are found by content description, not by visible text.
     */
    private fun tabShown(label: String) = compose.onAllNodesWithContentDescription(label).fetchSemanticsNodes().isNotEmpty()

    /** Lets the screen settle (its loads answered, its animations run) and draws the window. */
    private fun shot(name: String) {
        // Ten fixed rounds with no condition to wait for: about 1 s of compose clock and at least
        // 300 ms of wall time, which is enough to settle the screens shot straight after a tab
        // click.
        repeat(10) {
            shadowOf(Looper.getMainLooper()).idle()
            host.runServices()
            compose.mainClock.advanceTimeBy(100)
            compose.waitForIdle()
            Thread.sleep(30)
        }
        scenario.onActivity { activity ->
            val v = activity.window.decorView
            // If the software draw throws, the hardware path is tried; if that also throws, the
            // screen is only logged and the method returns before ++count runs, so the files that
            // follow keep consecutive numbers.
            val bmp = runCatching { software(v) }.recoverCatching { hardware(v) }.getOrElse {
                println("screen $name not drawn: $it " + it.stackTrace.take(4).joinToString())
                return@onActivity
            }
            // For example, count 2 and the name register give 03-register.png.
            val file = File(out!!, "%02d-%s.png".format(++count, name))
            // Creates the output folder the first time it is missing.
            file.parentFile.mkdirs()
            file.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("screen: $file")
        }
    }

    /**
     * Widths and heights are raised to at least 1, because createBitmap throws on zero, as it
     * would for a view not yet laid out.
     */
    private fun software(v: View): Bitmap =
        Bitmap.createBitmap(v.width.coerceAtLeast(1), v.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888).also { v.draw(Canvas(it)) }

    /** Screens with blurred layers (the main shell's haze) draw render nodes, which only a hardware canvas takes. */
    private fun hardware(v: View): Bitmap {
        // The same size guard as in software, so the node, the reader and the bitmap all share one
        // size.
        val w = v.width.coerceAtLeast(1)
        val h = v.height.coerceAtLeast(1)
        // The view is recorded into this node, which a HardwareRenderer then draws into the
        // reader's surface.
        val node = RenderNode("shot").apply { setPosition(0, 0, w, h) }
        val canvas = node.beginRecording()
        v.draw(canvas)
        node.endRecording()
        // maxImages is 1 because only a single frame is acquired; the GPU usage flags let the
        // renderer draw into the buffers.
        val reader = ImageReader.newInstance(w, h, PixelFormat.RGBA_8888, 1, HardwareBuffer.USAGE_GPU_SAMPLED_IMAGE or HardwareBuffer.USAGE_GPU_COLOR_OUTPUT)
        val renderer = HardwareRenderer().apply { setSurface(reader.surface); setContentRoot(node) }
        // setWaitForPresent(true) blocks until the frame has been presented, so acquireNextImage
        // finds it.
        renderer.createRenderRequest().setWaitForPresent(true).syncAndDraw()
        val image = reader.acquireNextImage()
        val plane = image.planes[0]
        // A row may be padded past w. rowStride counts bytes and pixelStride counts bytes per
        // pixel (4 for RGBA_8888), so a 2880-byte stride gives 720 columns; rows padded to 3072
        // bytes would give 768. copyPixelsFromBuffer needs the bitmap to match that padded layout.
        val full = Bitmap.createBitmap(plane.rowStride / plane.pixelStride, h, Bitmap.Config.ARGB_8888)
        full.copyPixelsFromBuffer(plane.buffer)
        // Crops the padded bitmap back to the view's w by h.
        val bmp = Bitmap.createBitmap(full, 0, 0, w, h)
        // Frees the image, renderer and reader; the returned crop is a separate bitmap.
        image.close(); renderer.destroy(); reader.close()
        return bmp
    }

    @Test
    fun start() {
        // Launching without a signed-in account leads from the splash to the auth screen.
        scenario = ActivityScenario.launch(Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java))
        shot("splash")
        // The auth screen counts as reached when its registration link appears.
        await { shown("Регистрация") }
        shot("auth")
        compose.onNodeWithText("Регистрация").performClick()
        // Each field is matched by its label together with an editable node, so the label's own
        // text node is not the one typed into.
        compose.onNode(hasText("Имя") and hasSetTextAction()).performTextInput("Ann")
        compose.onNode(hasText("Логин") and hasSetTextAction()).performTextInput("ann")
        compose.onNode(hasText("E-mail") and hasSetTextAction()).performTextInput("ann@start.example")
        compose.onNode(hasText("Пароль") and hasSetTextAction()).performTextInput("secret1")
        shot("register")
        // The submit button may sit below the visible area, so it is scrolled into view before the
        // click.
        compose.onNodeWithText("Создать аккаунт").performScrollTo().performClick()
        // The Chats tab appearing marks the main shell, which is reached only once registration
        // has succeeded.
        await { tabShown("Chats") }
        shot("main-chats")
        // Pairs of tab content description and file name; each tab is clicked and then shot, with
        // shot's rounds standing in for a wait.
        for ((tab, name) in listOf("Contacts" to "contacts", "Fun" to "clips", "QPay" to "qpay", "Calls" to "calls", "Settings" to "settings")) {
            compose.onNodeWithContentDescription(tab).performClick()
            shot("main-$name")
        }
        // The profile tab shows the user's initial.
        compose.onAllNodesWithText("A").onLast().performClick()
        shot("main-profile")
        // A chat with the server's help account, opened from the chats tab, and a message sent in it.
        val deps = EntryPointAccessors.fromApplication(RuntimeEnvironment.getApplication(), IncomingShareDeps::class.java)
        // createChat suspends. It runs on IO while await keeps pumping the main looper, so
        // callbacks it posts there still run; runBlocking is reached only after the job has
        // completed, so it does not block the test.
        val job = CoroutineScope(Dispatchers.IO).async { deps.chatRepository().createChat(username = "qchat_help").getOrThrow() }
        await { job.isCompleted }
        val chat = runBlocking { job.await() }
        // A blank or missing chat title falls back to the help account's display name; first
        // throws NoSuchElementException if no member has that username.
        val title = chat.title?.takeIf { it.isNotBlank() } ?: chat.members.first { it.username == "qchat_help" }.displayName
        compose.onNodeWithContentDescription("Chats").performClick()
        await { shown(title) }
        shot("main-chats-list")
        // The title may match more than one node; the first one is clicked.
        compose.onAllNodesWithText(title).onFirst().performClick()
        // The chat screen counts as open once an EditText, the composer, appears in the view tree.
        await { editText(decor()) != null }
        shot("chat")
        // The text is set on the Android view directly, since the composer is an EditText rather
        // than a compose text field.
        scenario.onActivity { editText(it.window.decorView)!!.setText("Привет из старта") }
        compose.onNodeWithContentDescription("Отправить").performClick()
        await { shown("Привет из старта") }
        shot("chat-sent")
        // A newer release on the server: О приложении finds it, and Обновить downloads it.
        server!!.publishRelease(BuildConfig.VERSION_CODE + 1, "update", "fixes", Random(7).nextBytes(150_000).let { bytes ->
            ByteArrayOutputStream().also { out -> ZipOutputStream(out).use { it.putNextEntry(ZipEntry("classes.dex")); it.write(bytes) } }.toByteArray()
        })
        // Back leaves the chat and returns to the main shell.
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        await { tabShown("Settings") }
        compose.onNodeWithContentDescription("Settings").performClick()
        await { shown("О приложении") }
        // The settings list scrolled to its end, where its last rows stand above the bottom bar.
        repeat(4) { compose.onNode(hasScrollAction()).performTouchInput { swipeUp(startY = centerY, endY = top) } }
        // Reachable only after the swipes above have scrolled the list down.
        compose.onNodeWithText("О приложении").performClick()
        await { shown("Проверить") }
        compose.onNodeWithText("Проверить").performClick()
        await { shown("Новая версия: update") }
        shot("about-update")
        // The last of the nodes with this text is clicked.
        compose.onAllNodesWithText("Обновить").onLast().performClick()
        // The download runs in ApkUpdateService, which await starts through host.runServices, and
        // the test waits on the service's state flow.
        await { ApkUpdateService.state.value is UpdateDownloadUiState.Ready }
        shot("about-downloaded")
    }

    /**
     * onActivity runs its block on the main thread before it returns, so v is set when it is read.
     */
    private fun decor(): View {
        var v: View? = null
        scenario.onActivity { v = it.window.decorView }
        return v!!
    }

    /**
     * Depth-first search in child order that returns the first EditText found, or null when the
     * tree has none.
     */
    private fun editText(v: View): EditText? = v as? EditText
        ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { editText(g.getChildAt(it)) } }
}
