/*
 * Drives voice messages, video notes and voice playback through ChatScreen, checking the result in
 * the server's stored messages. Each test starts with microphone(), which sets the
 * MicrophoneStandIn level, grants audio permission and readies CameraX. Each test ends with
 * cameraX(), which shuts down the process-wide provider so the next test configures it again.
 * Recording is driven in one of two ways: compose touch input plus the compose main clock for
 * voice and the mic-to-video switch, or idling the main Looper for real-time spans while the
 * CameraX recorder runs. Every test then polls with until() until seen() shows the sent media.
 */
package com.wellalix.app.ui.chat

import android.Manifest
import android.content.pm.PackageManager
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import androidx.camera.camera2.Camera2Config
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.click
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import com.wellalix.app.data.model.MessageDto
import com.wellalix.app.stubs.device.CameraStandIn
import com.wellalix.app.stubs.device.MicrophoneStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File
import java.time.Duration

/**
 * Recording and playing in the chat (CH23, CH24, CH28's video notes, CH31) through ChatScreen against the
 * replacement server; the microphone is [MicrophoneStandIn], the cameras [CameraStandIn].
 */
@RunWith(RobolectricTestRunner::class)
@Config(
    application = ChatTestApp::class, shadows = [MicrophoneStandIn::class, CameraStandIn::class],
    instrumentedPackages = ["androidx.camera.video"],
)
class ChatRecordingTest : ChatScreenTestBase() {
    /**
     * A getter, so each use builds a new lookup of the mic button from the current composition.
     */
    private val mic get() = compose.onNodeWithContentDescription("Голосовое сообщение")

    @Before
    fun microphone() {
        // Set before every test; the CH23 mute case lowers it to 0 to get the silent-microphone
        // message, so the other recording tests run with this level.
        MicrophoneStandIn.level = 12_000
        // Granted up front so recording does not stop at a permission request; the camera
        // permission is granted only by the tests that use the camera.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        CameraStandIn.install(RuntimeEnvironment.getApplication())
        // The app's merged manifest names camera2 as CameraX's default; the one the tests read doesn't.
        ProcessCameraProvider.configureInstance(Camera2Config.defaultConfig())
    }

    /** CameraX lives as long as the process: the next test starts it again on its own application. */
    @After
    fun cameraX() {
        // ProcessCameraProvider is process-wide, so without a shutdown the next test's
        // configureInstance would meet an already configured provider.
        ProcessCameraProvider.shutdown()
        // Idling the main Looper right after runs whatever the shutdown posted there, before the
        // next test's setup.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Holds the mic button for [ms]; [lockUp] slides the finger up before letting go. */
    private fun holdMic(ms: Long, lockUp: Boolean = false) {
        mic.performTouchInput { down(center) }
        // Time passes on the compose clock, so 300 ms is a short press and 1500 ms a full
        // recording no matter how slowly the test itself runs.
        compose.mainClock.advanceTimeBy(ms)
        // The 400 px upward move happens while the finger is still down; that slide is what the
        // lock tests rely on, and without it the release ends the recording.
        if (lockUp) mic.performTouchInput { moveBy(androidx.compose.ui.geometry.Offset(0f, -400f)) }
        mic.performTouchInput { up() }
        // Lets the release's effects compose before the caller checks the screen or the server.
        compose.waitForIdle()
    }

    /** A media message from Bob whose file is on the server. */
    private fun bobSendsMedia(type: String, name: String): MessageDto {
        // Writes 4096 bytes (0 to 255 repeating through toByte) under the server's uploads so the
        // mediaUrl points at a real file; the parent folders are made because name carries a
        // subfolder such as voice/ or notes/.
        File(server.store.dataDir, "uploads/$name").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(4096) { it.toByte() }) }
        // Bob's POST returns the created message, decoded so the caller has its id.
        return json.decodeFromString(
            bobCall("POST", "chats/$bobChat/messages", """{"body":"","type":"$type","mediaUrl":"/uploads/$name"}"""),
        )
    }

    @Test
    fun `CH23 a voice message held on the mic button goes out when let go`() {
        show()
        holdMic(1_500)
        // Checks the server, not the screen: the voice message must be Ann's and must carry an
        // uploaded mediaUrl.
        until { seen().any { it.type == "voice" && it.senderId == annId && it.mediaUrl != null } }
    }

    @Test
    fun `CH23 a locked recording is stopped into the preview and sent from it`() {
        show()
        // A 400 ms hold with the upward slide locks the recording, so the release does not send
        // it.
        holdMic(400, lockUp = true)
        // One more second of compose time records hands-free before the stop button is pressed.
        compose.mainClock.advanceTimeBy(1_000)
        compose.onNodeWithContentDescription("Остановить запись").performClick()
        // Sending happens from the preview that the stop opened.
        compose.onNodeWithContentDescription("Отправить").performClick()
        until { seen().any { it.type == "voice" && it.mediaUrl != null } }
    }

    @Test
    fun `CH23 a press too short or a mute microphone sends nothing and says why`() {
        show()
        // 300 ms counts as too short; the expected hint asks the user to hold the button.
        holdMic(300)
        shows("Удерживайте для записи голосового")
        compose.mainClock.advanceTimeBy(5_000)
        // With level 0, even a full 1.5 s hold is refused, this time with the silent-microphone
        // message.
        MicrophoneStandIn.level = 0
        holdMic(1_500)
        shows("Микрофон молчит — после звонка подождите секунду и запишите снова")
        // Neither attempt may have reached the server as a voice message.
        assert(seen().none { it.type == "voice" })
    }

    /** The chat's video-note recorder from the attach sheet, its camera bound; returns its record button. */
    private fun openVideoNoteRecorder(): SemanticsNodeInteraction {
        // Only the camera is granted here, because microphone() has already granted audio.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        show()
        compose.onNodeWithContentDescription("Вложение").performClick()
        compose.onNodeWithText("Видео").performClick()
        compose.onNodeWithText("Видеосообщение").performClick()
        // The provider's future completing is what the test waits on before the recorder's camera
        // is bound; waitForIdle then lets the screen recompose.
        until { ProcessCameraProvider.getInstance(compose.activity).isDone }
        compose.waitForIdle()
        return compose.onNodeWithContentDescription("Записать видеосообщение")
    }

    @Test
    fun `CH24 a video note held on the recorder's button goes out when let go`() {
        // The scene text is what the test later looks for inside the uploaded file.
        CameraStandIn.scene = "Ann waves at the camera"
        val record = openVideoNoteRecorder()
        record.performTouchInput { down(center) }
        // The recorder works on the main Looper, not the compose clock, so 1.5 s of Looper time is
        // idled while the finger stays down.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1_500))
        record.performTouchInput { up() }
        until { seen().any { it.type == "video_note" && it.senderId == annId && it.mediaUrl != null } }
        val note = seen().first { it.type == "video_note" }
        // ISO_8859_1 maps each byte to one char, so box tags and the scene text can be searched
        // for as strings.
        val sent = File(server.store.dataDir, note.mediaUrl!!.removePrefix("/")).readBytes().toString(Charsets.ISO_8859_1)
        // An MP4 file opens with a 4-byte box size, so ftyp sits at offset 4; on failure the first
        // 64 chars are shown.
        assert(sent.startsWith("ftyp", 4) && "mdat" in sent && "Ann waves at the camera" in sent) { sent.take(64) }
    }

    @Test
    fun `CH24 a locked video note stops into its preview and is sent from there`() {
        val record = openVideoNoteRecorder()
        // Down, slide up and release in one gesture lock the recording, so the release does not
        // send it.
        record.performTouchInput { down(center); moveBy(androidx.compose.ui.geometry.Offset(0f, -400f)); up() }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1_500))
        // A second tap on the record button stops the locked recording into its preview.
        record.performTouchInput { click(center) }
        val play = hasContentDescription("Воспроизвести")
        // Each poll calls waitForIdle first so the preview's play button has a chance to compose.
        until { compose.waitForIdle(); compose.onAllNodes(play).fetchSemanticsNodes().isNotEmpty() }
        // Nothing may be sent while the preview is open.
        assert(seen().none { it.type == "video_note" })
        // The match is limited to nodes inside a dialog, so the composer's own send button, which
        // has the same description, is not picked.
        compose.onNode(hasContentDescription("Отправить") and hasAnyAncestor(isDialog())).performClick()
        until { seen().any { it.type == "video_note" && it.senderId == annId && it.mediaUrl != null } }
    }

    /** The recorder's path when the camera is refused: its permission request, the refusal, and its close. */
    @Test
    fun `CH24 the sheet's video note opens the recorder, which says when the camera is refused and ends the recording when closed`() {
        show()
        compose.onNodeWithContentDescription("Вложение").performClick()
        shows("Видео")
        compose.onNodeWithText("Видео").performClick()
        compose.onNodeWithText("Видеосообщение").performClick()
        // The recorder is on screen before any permission answer has come back.
        compose.onNodeWithContentDescription("Записать видеосообщение").assertExists()
        // The attach button stays disabled while the recorder is open.
        compose.onNodeWithContentDescription("Вложение").assertIsNotEnabled()
        // This test grants nothing, so the recorder's request is the last one the shadow activity
        // recorded.
        val asked = shadowOf(compose.activity).lastRequestedPermission
        // Camera and audio are asked for in one request, camera first.
        assertEquals(listOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO), asked.requestedPermissions.toList())
        // Answers that request's code with both permissions denied, as the system dialog would.
        compose.activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, IntArray(2) { PackageManager.PERMISSION_DENIED })
        shows("Нужны камера и микрофон")
        compose.onNodeWithContentDescription("Закрыть").performClick()
        // Closing the recorder enables the attach button again and removes the recorder.
        compose.onNodeWithContentDescription("Вложение").assertIsEnabled()
        assert(compose.onAllNodes(hasContentDescription("Записать видеосообщение")).fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun `CH24 a tap turns the mic into the video-note button, which held records on the finger's window and let go sends the note`() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        show()
        // A tap, not a hold, switches the mic button to the video-note button.
        mic.performTouchInput { click(center) }
        val note = compose.onNodeWithContentDescription("Видеокружок")
        note.performTouchInput { down(center) }
        // 400 ms of holding on the compose clock opens the recorder while the finger is still
        // down.
        compose.mainClock.advanceTimeBy(400)
        compose.onNodeWithContentDescription("Записать видеосообщение").assertExists()
        val window = compose.activity.window
        // While recording, the window's callback is replaced; the test identifies it by its simple
        // class name.
        assertEquals("VideoNoteTouchCallback", window.callback.javaClass.simpleName)
        // Waits for CameraX before idling real time, so the 1.5 s is spent recording.
        until { ProcessCameraProvider.getInstance(compose.activity).isDone }
        compose.waitForIdle()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1_500))
        // The finger lifts on the chat's window, under the recorder's: its callback takes the release.
        val at = note.fetchSemanticsNode().boundsInWindow.center
        // The ACTION_UP gets equal down and event times and goes straight to the window callback,
        // at the button's centre in window coordinates.
        val now = SystemClock.uptimeMillis()
        window.callback.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, at.x, at.y, 0))
        until { seen().any { it.type == "video_note" && it.senderId == annId } }
        compose.waitForIdle()
        // After the note is sent, the recorder is gone and the window no longer has the video-note
        // callback.
        assert(compose.onAllNodes(hasContentDescription("Записать видеосообщение")).fetchSemanticsNodes().isEmpty())
        assert(window.callback.javaClass.simpleName != "VideoNoteTouchCallback")
    }

    @Test
    fun `CH28 a video note opens full screen from its bubble and closes`() {
        // Bob's note is stored under notes/, and its bubble must appear in Ann's history.
        bobSendsMedia("video_note", "notes/n1.mp4")
        show()
        until { compose.onAllNodes(hasContentDescription("Видеосообщение")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("Видеосообщение").performClick()
        compose.onNodeWithContentDescription("Закрыть").performClick()
        compose.waitForIdle()
        // No node with the close description may remain once the full-screen viewer has closed.
        assert(compose.onAllNodes(hasContentDescription("Закрыть")).fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun `CH31 playing Bob's voice message marks it listened`() {
        val voice = bobSendsMedia("voice", "voice/v1.m4a")
        show()
        // The voice bubble's button description depends on its loading state, so any of the three
        // labels is accepted.
        val play = hasContentDescription("Слушать") or hasContentDescription("Загрузка") or hasContentDescription("Повторить")
        until { compose.onAllNodes(play).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodes(play).onFirst().performClick()
        // listenedVoice holds the ids the view model counts as listened; vm was set by show().
        until { voice.id in vm!!.listenedVoice.value }
    }
}
