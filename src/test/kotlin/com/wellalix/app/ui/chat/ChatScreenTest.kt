/*
 * Walks ChatScreen's user paths against a real ChatViewModel and a StubServer: history, sending,
 * message menus, media, panels, mentions, read receipts, presence and chat-list sync. Ann acts
 * through the compose UI, while Bob and the server's state are driven through bobCall and
 * server.store.tx. Outcomes are mostly checked on the server, through seen() or graph.api(), not
 * only on screen. Each test runs in the same order: seed the server, call show() to compose the
 * screen and wait for its first load, act, then poll with until(). Where a tap must count or an
 * animation must run, the test moves the compose main clock itself.
 */
package com.wellalix.app.ui.chat

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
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
import com.wellalix.stubserver.Article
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
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import androidx.compose.ui.test.hasText
import com.wellalix.app.data.model.AuthResponse
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.junit.Assert.assertTrue
import androidx.lifecycle.ViewModelStore
import com.wellalix.app.notify.ActiveChatTracker
import com.wellalix.app.notify.PresenceLifecycle
import com.wellalix.app.ui.chats.ChatsViewModel_Factory
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.click
import com.wellalix.app.stubs.device.KeyboardStandIn

/**
 * The conversation screen (jobs CH1–CH18, and N8: the sync bus it publishes on) with the real ChatViewModel against the replacement
 * server: Ann is signed in and chats with Bob (and Cat, a forward target); Bob's side goes straight
 * to the server. ChatViewModelTest covers the view model's own paths; these go through the screen.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = ChatTestApp::class)
class ChatScreenTest : ChatScreenTestBase() {
    @Test
    fun `CH1 opening a chat shows its history`() {
        // Both messages exist before show(), so they arrive through the screen's first load rather
        // than live.
        bobSends("first"); bobSends("second")
        show()
        shows("first"); shows("second")
    }

    @Test
    fun `CH3 a text typed in the composer reaches the other user`() {
        show()
        type("hello bob")
        // The server must hold the text before the bubble is checked.
        until { seen().any { it.body == "hello bob" } }
        shows("hello bob")
    }

    @Test
    @Config(shadows = [KeyboardStandIn::class])
    fun `CH3 the open keyboard lifts the composer`() {
        show()
        val emoji = compose.onNodeWithContentDescription("Эмодзи, стикеры и GIF")
        // The emoji button's bottom edge in root coordinates, taken before any keyboard.
        val before = emoji.fetchSemanticsNode().boundsInRoot.bottom
        // KeyboardStandIn is installed as a Robolectric shadow for this test; a 200 px keyboard
        // should lift the button by about that much, and the check allows 10 px of slack (a lift
        // of at least 190).
        KeyboardStandIn.heightPx = 200
        try {
            // A layout request on the UI thread makes the window apply the new height.
            compose.runOnUiThread { compose.activity.window.decorView.requestLayout() }
            until { compose.waitForIdle(); before - emoji.fetchSemanticsNode().boundsInRoot.bottom >= 190f }
        } finally {
            // Reset in finally so a failing test does not leave the keyboard height set for later
            // tests.
            KeyboardStandIn.heightPx = 0
        }
    }

    @Test
    fun `CH6 replies through the message's menu`() {
        val m = bobSends("question?")
        show()
        menu("question?", "Ответить")
        shows("Ответ")
        type("answer")
        // The reply must carry the id of Bob's message, which bobSends returned.
        until { seen().any { it.body == "answer" && it.replyToId == m.id } }
    }

    @Test
    fun `CH7 edits an own message through its menu`() {
        annSends("typo")
        show()
        menu("typo", "Изменить")
        compose.onNode(hasSetTextAction()).performTextReplacement("fixed")
        compose.onNodeWithText("Сохранить").performClick()
        // single() also fails if the edit added a second message instead of changing the first.
        until { seen().single().body == "fixed" }
    }

    @Test
    fun `CH8 deletes a message for everyone through its menu`() {
        annSends("regret")
        show()
        menu("regret", "Удалить")
        compose.onNodeWithText("Удалить у всех").performClick()
        // After a delete for everyone, Bob's view of the chat is empty.
        until { seen().isEmpty() }
    }

    @Test
    fun `CH9 copies a message`() {
        bobSends("copy me")
        show()
        menu("copy me", "Копировать")
        val clip = RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The safe-call chain lets an empty clipboard simply poll again instead of throwing.
        until { clip.primaryClip?.getItemAt(0)?.text?.contains("copy me") == true }
    }

    @Test
    fun `CH38 CH39 translates a message from the server's phrase table and looks it up in the server's articles`() {
        // The phrase for ru and an article for the same word are seeded in one server transaction,
        // before Bob's message exists.
        server.store.tx {
            tools.phrases["ru"] = mutableMapOf("Moscow" to "Москва")
            tools.articles += Article("ru", "Moscow", "Столица России", "https://wiki.example/Moscow")
        }
        bobSends("Moscow")
        show()
        menu("Moscow", "Перевести")
        shows("Перевод: Москва")
        menu("Moscow", "Википедия")
        shows("Столица России")
    }

    @Test
    fun `GS5 answers a stars gift in the chat with stars`() {
        // Both users get 20 stars, so Bob can gift 5 and Ann can answer with stars.
        server.store.tx { ledger(annId, 20, "test"); ledger(bobId, 20, "test") }
        bobCall("POST", "stars/gift", """{"toUserId":$annId,"amount":5}""")
        // Ann's balance after the gift is the baseline; answering must take exactly 5 from it, so
        // a baseline of 25 ends the poll at 20.
        val before = server.store.tx { starsBalance(annId) }
        show()
        shows("Ответить звёздами")
        compose.onNodeWithText("Ответить звёздами").performClick()
        until { server.store.tx { starsBalance(annId) } == before - 5 }
    }

    /** The window's pixels in the stars burst's amber (the overlay draws on a Canvas, with no semantics). */
    private fun amberPixels(): Int {
        var n = 0
        // Drawing needs the UI thread; the count is written into n from inside the lambda and
        // returned after it.
        compose.runOnUiThread {
            val v = compose.activity.window.decorView
            // The bitmap is the decor view's size, so it covers the whole window, including the
            // overlay.
            val bmp = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888).also { v.draw(Canvas(it)) }
            val px = IntArray(bmp.width * bmp.height).also { bmp.getPixels(it, 0, bmp.width, 0, 0, bmp.width, bmp.height) }
            // Amber here means red above 200, green above 120 and red more than 80 over blue;
            // (255, 190, 40) counts, while white (255, 255, 255) fails because red minus blue is
            // 0.
            n = px.count { Color.red(it) > 200 && Color.green(it) > 120 && Color.red(it) - Color.blue(it) > 80 }
        }
        return n
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun `GS5 stars sent in the chat burst over it`() {
        server.store.tx { ledger(annId, 20, "test"); ledger(bobId, 20, "test") }
        bobCall("POST", "stars/gift", """{"toUserId":$annId,"amount":5}""")
        show()
        shows("Ответить звёздами")
        compose.onNodeWithText("Ответить звёздами").performClick()
        // the burst runs on the compose clock: step through it until its amber has risen and gone
        // (the sent stars' bubble stays)
        compose.mainClock.autoAdvance = false
        var peak = 0
        until {
            // Each step is 80 ms of compose time, followed by an idle and a count.
            compose.mainClock.advanceTimeBy(80)
            compose.waitForIdle()
            val now = amberPixels()
            peak = maxOf(peak, now)
            // Ends once the count has fallen more than 300 below its highest value; for example, a
            // peak of 900 and a current count of 550 ends the loop.
            peak - now > 300
        }
        // Restored so the rule's later waits advance the clock again.
        compose.mainClock.autoAdvance = true
    }

    @Test
    fun `CH10 forwards a message through the picker`() {
        bobSends("pass it on")
        show()
        menu("pass it on", "Переслать")
        shows("Cat")
        compose.onNodeWithText("Cat").performClick()
        // Read through Ann's API on the Cat chat, which only Ann and Cat were made members of.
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
    fun `CH11 the pinned bar jumps to a message older than the loaded page`() {
        val m = bobSends("pinned long ago")
        // Bob pins the first message for everyone before any later messages exist.
        bobCall("PUT", "chats/$bobChat/message-pin", """{"messageId":${m.id},"forEveryone":true}""")
        // 60 later messages push the pinned one back beyond the screen's first loaded page.
        repeat(60) { bobSends("later $it") }
        show()
        shows("Закреплённое сообщение")
        compose.onNodeWithText("Закреплённое сообщение").performClick()
        // Passes once the old text is on screen at least twice, which the test takes as the jump
        // having loaded the message.
        until { compose.waitForIdle(); compose.onAllNodesWithText("pinned long ago").fetchSemanticsNodes().size >= 2 }
    }

    @Test
    fun `CH12 reacts to a message from its menu`() {
        val m = bobSends("nice")
        show()
        menu("nice", "🔥")
        // The reaction is checked on the server for that exact message id.
        until { seen().single { it.id == m.id }.reactions.any { it.emoji == "🔥" } }
    }

    @Test
    fun `CH2 the peer's typing shows in the header`() {
        // presenceAllowed is set before connecting; the until below waits for the server hub to
        // see Ann online before the screen opens.
        graph.webSocketClient().apply { presenceAllowed = true }.connect(graph.tokenStorage().peekAccessToken()!!)
        until { server.store.hub.isOnline(annId) }
        show()
        // Bob's text activity is what the header must show as typing.
        bobCall("POST", "chats/$bobChat/presence", """{"activity":"text","active":true}""")
        shows("печатает…")
    }

    @Test
    fun `CH18 an empty chat offers a greeting`() {
        show()
        shows("Здесь пока нет сообщений")
        compose.onNodeWithText("👋 Поздороваться").performClick()
        // singleOrNull requires exactly one message, and that message must be Ann's.
        until { seen().singleOrNull()?.senderId == annId }
    }

    @Test
    fun `CH5 a send the server refuses goes out when its bubble is tapped`() {
        // Bob blocks Ann so the server refuses her send.
        bobCall("POST", "users/$annId/block", "{}")
        show()
        type("let me in")
        // failedIds filling up shows that the view model recorded the refusal.
        until { vm!!.failedIds.value.isNotEmpty() }
        // The block is lifted before the retry, so the second attempt can succeed.
        bobCall("DELETE", "users/$annId/block")
        compose.onAllNodesWithText("let me in")[0].performClick()
        compose.mainClock.advanceTimeBy(1_000) // a tap counts once the double-tap wait is over
        until { seen().any { it.body == "let me in" } }
    }

    @Test
    fun `CH17 the chat's draft is back in the composer`() {
        // The draft is written through a separate AppPreferences on the same application before
        // the screen opens.
        runBlocking { AppPreferences(RuntimeEnvironment.getApplication()).setDraft(bobChat, "half a thought") }
        show()
        until { editText()?.text?.toString() == "half a thought" }
    }

    @Test
    fun `CH19 a photo picked from the gallery goes out with the composer's caption`() {
        show()
        // The caption is typed before picking, so the image goes out with it.
        compose.runOnUiThread { editText()!!.setText("sunset") }
        // A null tab keeps the sheet's first tab.
        pick(null, "sunset.jpg")
        compose.onNodeWithContentDescription("Send").performClick()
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
        // The file message's body is the file name, a newline, then the caption.
        until { seen().any { it.type == "file" && it.body == "report.pdf\nnotes" && it.mediaUrl != null } }
    }

    @Test
    fun `CH25 an emoji tapped in the panel goes out in the message`() {
        show()
        // The trailing space keeps the emoji apart from the word in the sent body.
        compose.runOnUiThread { editText()!!.setText("hot ") }
        compose.onNodeWithContentDescription("Эмодзи, стикеры и GIF").performClick()
        compose.onNodeWithText("🔥").performClick()
        compose.onNodeWithContentDescription("Отправить").performClick()
        until { seen().any { it.body == "hot 🔥" } }
    }

    @Test
    fun `CH25 a sticker from the server's pack goes out`() {
        // A file under the server's sticker folder gives the Stickers tab something to list.
        File(server.store.dataDir, "uploads/stickers/cats/smile.png").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(64)) }
        show()
        compose.onNodeWithContentDescription("Эмодзи, стикеры и GIF").performClick()
        compose.onNodeWithText("Стикеры").performClick()
        until { compose.waitForIdle(); compose.onAllNodesWithContentDescription("Стикер").fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodesWithContentDescription("Стикер")[0].performClick()
        // A sticker message carries the file's path as its body.
        until { seen().any { it.type == "sticker" && it.body == "/uploads/stickers/cats/smile.png" } }
    }

    @Test
    fun `CH25 a custom emoji from the server's emoji pack goes out and shows in the bubble`() {
        // The pack's folder name is also the content description its tab and emoji use on screen.
        File(server.store.dataDir, "uploads/stickers/qchat-emoji/wink.png").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(64)) }
        show()
        compose.onNodeWithContentDescription("Эмодзи, стикеры и GIF").performClick()
        until { compose.waitForIdle(); compose.onAllNodesWithContentDescription("qchat-emoji").fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodesWithContentDescription("qchat-emoji")[0].performClick() // the pack's tab, then its emoji
        // Two matches means the pack is open: index 0 is the tab and index 1 is the emoji.
        until { compose.waitForIdle(); compose.onAllNodesWithContentDescription("qchat-emoji").fetchSemanticsNodes().size == 2 }
        compose.onAllNodesWithContentDescription("qchat-emoji")[1].performClick()
        compose.onNodeWithContentDescription("Отправить").performClick()
        // The emoji goes out as a short code built from the pack's short name and the file name.
        until { seen().any { it.body == ":qe:wink:" } }
        // The sent bubble shows the emoji under its own name, wink.
        until { compose.waitForIdle(); compose.onAllNodesWithContentDescription("wink").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun `CH26 a GIF picked in the panel goes out`() {
        // The file holds only the GIF89a header bytes, enough for a file to exist under gifs.
        File(server.store.dataDir, "uploads/gifs/cat.gif").apply { parentFile!!.mkdirs(); writeBytes("GIF89a".toByteArray()) }
        show()
        compose.onNodeWithContentDescription("Эмодзи, стикеры и GIF").performClick()
        compose.onNodeWithText("GIF").performClick()
        compose.mainClock.advanceTimeBy(1_000) // the panel waits for the query to settle
        until { compose.waitForIdle(); compose.onAllNodesWithContentDescription("GIF").fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodesWithContentDescription("GIF")[0].performClick()
        // The sent message's mediaUrl must end with the picked file's name.
        until { seen().any { it.type == "gif" && it.mediaUrl?.endsWith("cat.gif") == true } }
    }

    /**
     * Ann makes a group named Trio with Bob; getOrThrow turns a failure into a test failure.
     */
    private fun group(): Long = runBlocking { graph.chatRepository().createGroupChat("Trio", listOf(bobId)).getOrThrow().id }

    @Test
    fun `CH4 the composer's selection menu wraps the selected words in bold markers`() {
        show()
        compose.runOnUiThread {
            val et = editText()!!
            et.setText("hello world")
            et.setSelection(6, 11)
            // Starts the action mode with the composer's own custom callback, so its extra items
            // are in the menu.
            val mode = et.startActionMode(et.customSelectionActionModeCallback)!!
            // single() also requires exactly one item with that title.
            val bold = (0 until mode.menu.size()).map { mode.menu.getItem(it) }.single { it.title == "Жирный" }
            // Selection 6 to 11 is "world", so the markers wrap only that word.
            mode.menu.performIdentifierAction(bold.itemId, 0)
        }
        compose.onNodeWithContentDescription("Отправить").performClick()
        until { seen().any { it.body == "hello **world**" } }
    }

    @Test
    fun `CH13 the ticks of an own group message list who read it`() {
        val chat = group()
        // Ann sends through the repository, so the message exists before the screen opens.
        val m = runBlocking { graph.chatRepository().sendMessage(chat, "read me").getOrThrow() }
        // Bob marks that message read; the ticks then have one reader to list.
        bobCall("POST", "chats/$chat/read", """{"messageId":${m.id}}""")
        show(chat, "Trio", "group")
        // Bob's name must not be on screen until the ticks are opened.
        assertTrue(compose.onAllNodesWithText("Bob").fetchSemanticsNodes().isEmpty())
        until { compose.waitForIdle(); compose.onAllNodesWithContentDescription("Прочитано").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("Прочитано").performClick()
        shows("Прочитали")
        shows("Bob")
    }

    @Test
    fun `CH14 opening the chat sends its read receipt, and presence and typing reach the peer`() {
        val m = bobSends("are you there?")
        val frames = CopyOnWriteArrayList<String>()
        // Bob's own socket collects every text frame into a thread-safe list, because OkHttp calls
        // its listener off the test thread.
        val bobWs = OkHttpClient().newWebSocket(
            Request.Builder().url("${BackendUrl.ws}?token=$bobToken").build(),
            object : WebSocketListener() {
                override fun onMessage(webSocket: WebSocket, text: String) { frames += text }
            },
        )
        // Bob must be online on the hub before Ann connects, so her presence event reaches him.
        until { server.store.hub.isOnline(bobId) }
        graph.webSocketClient().apply { presenceAllowed = true }.connect(graph.tokenStorage().peekAccessToken()!!)
        until { frames.any { "user_presence" in it && "\"userId\":$annId" in it && "\"isOnline\":true" in it } }
        show()
        // Opening the screen must add Ann to the message's readers, as Bob sees them.
        until { "\"id\":$annId" in bobCall("GET", "chats/$bobChat/messages/${m.id}/readers") }
        // Typing into the composer is what should send the typing frame Bob waits for.
        compose.runOnUiThread { editText()!!.setText("I am") }
        until { frames.any { "\"typing\"" in it && "\"isTyping\":true" in it } }
        // Code 1000 closes Bob's socket normally.
        bobWs.close(1000, null)
    }

    @Test
    fun `CH15 the composer's @ offers the members, and a tapped mention opens that user's chat`() {
        // Dan registers through Bob's HTTP client and is never added to the group.
        val dan = json.decodeFromString<AuthResponse>(
            bobCall("POST", "auth/register", """{"email":"dan@test.example","password":"secret1","displayName":"Dan","username":"dan"}"""),
        ).user.id
        val chat = group()
        // Bob's message mentions Dan, so the bubble has a mention to tap.
        bobCall("POST", "chats/$chat/messages", """{"body":"@dan"}""")
        show(chat, "Trio", "group")
        compose.runOnUiThread { editText()!!.setText("hi @b") }
        shows("@bob")
        compose.onNodeWithText("@bob").performClick()
        // Picking the suggestion completes the mention and adds a space after it.
        until { compose.waitForIdle(); editText()?.text?.toString() == "hi @bob " }
        // the mention's first letter (Robolectric draws text only a few pixels wide)
        compose.onNodeWithText("@dan", useUnmergedTree = true).performTouchInput { click(Offset(1f, centerY)) }
        compose.mainClock.advanceTimeBy(1_000) // a tap counts once the double-tap wait is over
        // A private chat with Dan in Ann's chat list shows that the tap opened it.
        until { runBlocking { graph.api().getChats() }.any { c -> c.type == "private" && c.members.any { it.id == dan } } }
    }

    @Test
    fun `N8 the chat on screen holds back its notifications until it is left, and my sends reach the chat list`() {
        val app = RuntimeEnvironment.getApplication()
        // Installed on the application so the chat tracking in ActiveChatTracker follows the
        // screen.
        PresenceLifecycle(graph.webSocketClient(), graph.tokenStorage(), graph.chatRepository()).install(app)
        // The chat-list view model is built from its generated factory over the same graph, so
        // both see the same repository and socket.
        val list = ChatsViewModel_Factory.newInstance(
            graph.chatRepository(), graph.authRepository(), graph.webSocketClient(), graph.tokenStorage(), graph.api(), app,
        )
        try {
            list.loadChats()
            until { list.chats.value.any { it.id == bobChat } }
            show()
            // Opening the screen must mark the Bob chat as the open one.
            until { ActiveChatTracker.openChatId == bobChat }
            type("for the list")
            // Ann's send must reach the list's last message for that chat.
            until { list.chats.value.first { it.id == bobChat }.lastMessage?.body == "for the list" }
            // Clearing a ViewModelStore that holds vm clears the view model, as leaving the screen
            // would.
            ViewModelStore().apply { put("chat", vm!!) }.clear()
            until { ActiveChatTracker.openChatId == null }
        } finally {
            // ActiveChatTracker is global, so it is reset here even if the test failed.
            ActiveChatTracker.setOpen(null)
            // The list's coroutines are cancelled so they don't outlive this test.
            list.viewModelScope.cancel()
        }
    }
}
