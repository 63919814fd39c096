package com.wellalix.app.ui.chat

import android.Manifest
import android.content.pm.PackageManager
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.click
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import com.wellalix.app.data.model.MessageDto
import com.wellalix.app.stubs.device.MicrophoneStandIn
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File

/**
 * Recording and playing in the chat (CH23, CH24, CH28's video notes, CH31) through ChatScreen against the
 * replacement server; the microphone is [MicrophoneStandIn].
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = ChatTestApp::class, shadows = [MicrophoneStandIn::class])
class ChatRecordingTest : ChatScreenTestBase() {
    private val mic get() = compose.onNodeWithContentDescription("Голосовое сообщение")

    @Before
    fun microphone() {
        MicrophoneStandIn.level = 12_000
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
    }

    /** Holds the mic button for [ms]; [lockUp] slides the finger up before letting go. */
    private fun holdMic(ms: Long, lockUp: Boolean = false) {
        mic.performTouchInput { down(center) }
        compose.mainClock.advanceTimeBy(ms)
        if (lockUp) mic.performTouchInput { moveBy(androidx.compose.ui.geometry.Offset(0f, -400f)) }
        mic.performTouchInput { up() }
        compose.waitForIdle()
    }

    /** A media message from Bob whose file is on the server. */
    private fun bobSendsMedia(type: String, name: String): MessageDto {
        File(server.store.dataDir, "uploads/$name").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(4096) { it.toByte() }) }
        return json.decodeFromString(
            bobCall("POST", "chats/$bobChat/messages", """{"body":"","type":"$type","mediaUrl":"/uploads/$name"}"""),
        )
    }

    @Test
    fun `CH23 a voice message held on the mic button goes out when let go`() {
        show()
        holdMic(1_500)
        until { seen().any { it.type == "voice" && it.senderId == annId && it.mediaUrl != null } }
    }

    @Test
    fun `CH23 a locked recording is stopped into the preview and sent from it`() {
        show()
        holdMic(400, lockUp = true)
        compose.mainClock.advanceTimeBy(1_000)
        compose.onNodeWithContentDescription("Остановить запись").performClick()
        compose.onNodeWithContentDescription("Отправить").performClick()
        until { seen().any { it.type == "voice" && it.mediaUrl != null } }
    }

    @Test
    fun `CH23 a press too short or a mute microphone sends nothing and says why`() {
        show()
        holdMic(300)
        shows("Удерживайте для записи голосового")
        compose.mainClock.advanceTimeBy(5_000)
        MicrophoneStandIn.level = 0
        holdMic(1_500)
        shows("Микрофон молчит — после звонка подождите секунду и запишите снова")
        assert(seen().none { it.type == "voice" })
    }

    /**
     * CameraX finds no camera under Robolectric (and camera-testing's fake camera isn't served), so a
     * note can't be recorded here: this goes through the sheet to the recorder, its permission
     * request and its close, which ends the chat's recording.
     */
    @Test
    fun `CH24 the sheet's video note opens the recorder, which says when the camera is refused and ends the recording when closed`() {
        show()
        compose.onNodeWithContentDescription("Вложение").performClick()
        shows("Видео")
        compose.onNodeWithText("Видео").performClick()
        compose.onNodeWithText("Видеосообщение").performClick()
        compose.onNodeWithContentDescription("Записать видеосообщение").assertExists()
        compose.onNodeWithContentDescription("Вложение").assertIsNotEnabled()
        val asked = shadowOf(compose.activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO), asked.requestedPermissions.toList())
        compose.activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, IntArray(2) { PackageManager.PERMISSION_DENIED })
        shows("Нужны камера и микрофон")
        compose.onNodeWithContentDescription("Закрыть").performClick()
        compose.onNodeWithContentDescription("Вложение").assertIsEnabled()
        assert(compose.onAllNodes(hasContentDescription("Записать видеосообщение")).fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun `CH24 a tap turns the mic into the video-note button, which held opens the recorder on the finger's window`() {
        show()
        mic.performTouchInput { click(center) }
        val note = compose.onNodeWithContentDescription("Видеокружок")
        note.performTouchInput { down(center) }
        compose.mainClock.advanceTimeBy(400)
        compose.onNodeWithContentDescription("Записать видеосообщение").assertExists()
        val window = compose.activity.window
        assertEquals("VideoNoteTouchCallback", window.callback.javaClass.simpleName)
        note.performTouchInput { up() }
        compose.onNodeWithContentDescription("Закрыть").performClick()
        compose.waitForIdle()
        assert(compose.onAllNodes(hasContentDescription("Записать видеосообщение")).fetchSemanticsNodes().isEmpty())
        assert(window.callback.javaClass.simpleName != "VideoNoteTouchCallback")
        compose.onNodeWithContentDescription("Вложение").assertIsEnabled()
    }

    @Test
    fun `CH28 a video note opens full screen from its bubble and closes`() {
        bobSendsMedia("video_note", "notes/n1.mp4")
        show()
        until { compose.onAllNodes(hasContentDescription("Видеосообщение")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("Видеосообщение").performClick()
        compose.onNodeWithContentDescription("Закрыть").performClick()
        compose.waitForIdle()
        assert(compose.onAllNodes(hasContentDescription("Закрыть")).fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun `CH31 playing Bob's voice message marks it listened`() {
        val voice = bobSendsMedia("voice", "voice/v1.m4a")
        show()
        val play = hasContentDescription("Слушать") or hasContentDescription("Загрузка") or hasContentDescription("Повторить")
        until { compose.onAllNodes(play).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodes(play).onFirst().performClick()
        until { voice.id in vm!!.listenedVoice.value }
    }
}
