package com.wellalix.app.ui.chat

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import android.content.ClipboardManager
import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import com.wellalix.app.call.CallManager
import com.wellalix.app.call.CallManagerEntryPoint
import com.wellalix.app.data.api.BackendUrl
import com.wellalix.app.data.api.QchatApi
import com.wellalix.app.data.gif.GifRepository
import com.wellalix.app.data.local.AppPreferences
import com.wellalix.app.data.local.SettingsStoreDrain
import com.wellalix.app.data.model.MessageDto
import com.wellalix.app.di.DataTestComponent
import com.wellalix.app.ui.theme.QchatTheme
import com.wellalix.stubserver.StubServer
import com.wellalix.stubserver.starsBalance
import com.wellalix.stubserver.ledger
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
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File

/**
 * The conversation screen (jobs CH1–CH18) with the real ChatViewModel against the replacement
 * server: Ann is signed in and chats with Bob (and Cat, a forward target); Bob's side goes straight
 * to the server. ChatViewModelTest covers the view model's own paths; these go through the screen.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = ChatTestApp::class)
class ChatScreenTest : ChatScreenTestBase() {
    @Test
    fun `CH1 opening a chat shows its history`() {
        bobSends("first"); bobSends("second")
        show()
        shows("first"); shows("second")
    }

    @Test
    fun `CH3 a text typed in the composer reaches the other user`() {
        show()
        type("hello bob")
        until { seen().any { it.body == "hello bob" } }
        shows("hello bob")
    }

    @Test
    fun `CH6 replies through the message's menu`() {
        val m = bobSends("question?")
        show()
        menu("question?", "Ответить")
        shows("Ответ")
        type("answer")
        until { seen().any { it.body == "answer" && it.replyToId == m.id } }
    }

    @Test
    fun `CH7 edits an own message through its menu`() {
        annSends("typo")
        show()
        menu("typo", "Изменить")
        compose.onNode(hasSetTextAction()).performTextReplacement("fixed")
        compose.onNodeWithText("Сохранить").performClick()
        until { seen().single().body == "fixed" }
    }

    @Test
    fun `CH8 deletes a message for everyone through its menu`() {
        annSends("regret")
        show()
        menu("regret", "Удалить")
        compose.onNodeWithText("Удалить у всех").performClick()
        until { seen().isEmpty() }
    }

    @Test
    fun `CH9 copies a message`() {
        bobSends("copy me")
        show()
        menu("copy me", "Копировать")
        val clip = RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        until { clip.primaryClip?.getItemAt(0)?.text?.contains("copy me") == true }
    }

    @Test
    fun `CH38 CH39 translate and Wikipedia say so when the server's tools are not configured`() {
        bobSends("Moscow")
        show()
        menu("Moscow", "Перевести")
        shows("Перевожу…")
        compose.mainClock.advanceTimeBy(5_000)
        shows("Не удалось перевести")
        compose.mainClock.advanceTimeBy(5_000)
        menu("Moscow", "Википедия")
        shows("Ничего не найдено")
    }

    @Test
    fun `GS5 answers a stars gift in the chat with stars`() {
        server.store.tx { ledger(annId, 20, "test"); ledger(bobId, 20, "test") }
        bobCall("POST", "stars/gift", """{"toUserId":$annId,"amount":5}""")
        val before = server.store.tx { starsBalance(annId) }
        show()
        shows("Ответить звёздами")
        compose.onNodeWithText("Ответить звёздами").performClick()
        until { server.store.tx { starsBalance(annId) } == before - 5 }
    }

    @Test
    fun `CH10 forwards a message through the picker`() {
        bobSends("pass it on")
        show()
        menu("pass it on", "Переслать")
        shows("Cat")
        compose.onNodeWithText("Cat").performClick()
        until { runBlocking { graph.api().getMessages(catChat) }.any { it.body == "pass it on" } }
    }

    @Test
    fun `CH11 pins a message for everyone`() {
        bobSends("remember this")
        show()
        menu("remember this", "Закрепить")
        compose.onNodeWithText("Закрепить для всех").performClick()
        shows("Закреплённое сообщение")
    }

    @Test
    fun `CH12 reacts to a message from its menu`() {
        val m = bobSends("nice")
        show()
        menu("nice", "🔥")
        until { seen().single { it.id == m.id }.reactions.any { it.emoji == "🔥" } }
    }

    @Test
    fun `CH2 the peer's typing shows in the header`() {
        graph.webSocketClient().apply { presenceAllowed = true }.connect(graph.tokenStorage().peekAccessToken()!!)
        until { server.store.hub.isOnline(annId) }
        show()
        bobCall("POST", "chats/$bobChat/presence", """{"activity":"text","active":true}""")
        shows("печатает…")
    }

    @Test
    fun `CH18 an empty chat offers a greeting`() {
        show()
        shows("Здесь пока нет сообщений")
        compose.onNodeWithText("👋 Поздороваться").performClick()
        until { seen().singleOrNull()?.senderId == annId }
    }

    @Test
    fun `CH5 a send the server refuses goes out when its bubble is tapped`() {
        bobCall("POST", "users/$annId/block", "{}")
        show()
        type("let me in")
        until { vm!!.failedIds.value.isNotEmpty() }
        bobCall("DELETE", "users/$annId/block")
        compose.onAllNodesWithText("let me in")[0].performClick()
        compose.mainClock.advanceTimeBy(1_000) // a tap counts once the double-tap wait is over
        until { seen().any { it.body == "let me in" } }
    }

    @Test
    fun `CH17 the chat's draft is back in the composer`() {
        runBlocking { AppPreferences(RuntimeEnvironment.getApplication()).setDraft(bobChat, "half a thought") }
        show()
        until { editText()?.text?.toString() == "half a thought" }
    }

    @Test
    fun `CH19 a photo picked from the gallery goes out with the composer's caption`() {
        show()
        compose.runOnUiThread { editText()!!.setText("sunset") }
        pick(null, "sunset.jpg")
        until { seen().any { it.type == "image" && it.body == "sunset" && it.mediaUrl != null } }
    }

    @Test
    fun `CH21 a video picked from the sheet goes out`() {
        show()
        pick("Видео", "clip.mp4")
        until { seen().any { it.type == "video" && it.mediaUrl != null } }
    }

    @Test
    fun `CH22 a document goes out with its name and caption`() {
        show()
        pick("Файл", "report.pdf")
        shows("report.pdf")
        compose.onNode(hasSetTextAction()).performTextReplacement("notes")
        compose.onNodeWithContentDescription("Отправить файл").performClick()
        until { seen().any { it.type == "file" && it.body == "report.pdf\nnotes" && it.mediaUrl != null } }
    }

    @Test
    fun `CH26 a GIF picked in the panel goes out`() {
        File(server.store.dataDir, "uploads/gifs/cat.gif").apply { parentFile!!.mkdirs(); writeBytes("GIF89a".toByteArray()) }
        show()
        compose.onNodeWithContentDescription("Эмодзи, стикеры и GIF").performClick()
        compose.onNodeWithText("GIF").performClick()
        compose.mainClock.advanceTimeBy(1_000) // the panel waits for the query to settle
        until { compose.waitForIdle(); compose.onAllNodesWithContentDescription("GIF").fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodesWithContentDescription("GIF")[0].performClick()
        until { seen().any { it.type == "gif" && it.mediaUrl?.endsWith("cat.gif") == true } }
    }
}
