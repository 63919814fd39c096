/*
 * Drives ChatScreen under Robolectric with Compose test finders. Each test first fills the stub
 * server's store or calls it as Bob, then taps through the screen and polls with until until the
 * server's store or the rendered semantics show the expected result. attach opens the attachment
 * sheet and scrolls its tab row to the wanted tab. composerText reads the composer's EditText on
 * the UI thread. botChat takes the chat of the last stored message, so it has to run right after
 * the bot has posted and before anything else writes a message.
 */
package com.wellalix.app.ui.chat

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.speech.RecognizerIntent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import com.wellalix.app.data.model.ChatDto
import com.wellalix.app.data.model.CreateMessageCommentRequest
import com.wellalix.app.data.model.MessageDto
import com.wellalix.app.update.ApkUpdateService
import com.wellalix.app.update.UpdateDownloadUiState
import com.wellalix.stubserver.WeatherReading
import com.wellalix.stubserver.postFromUpdatesBot
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File

/**
 * The chat's tools through ChatScreen: the attachment sheet's actions (M2, CH16, CH40–CH43), links
 * (CH44), channels joined from a link (CH45), post comments (CH46) and the updates bot's cards (CH48)
 * (Qubi's chat, CH47, is in ChatQubiTest), against the replacement server, whose store the tests fill
 * with the outside-world tools' data (weather, rates).
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = ChatTestApp::class, qualifiers = "w480dp-h1000dp")
class ChatToolsTest : ChatScreenTestBase() {

    /**
     * JUnit runs this after every test, failed ones included, so a download state set by one CH48
     * test never reaches the next test.
     */
    @After
    fun resetUpdate() = ApkUpdateService.updateState(UpdateDownloadUiState.Idle)

    /** The attachment sheet's [tab], then its [action]. */
    private fun attach(tab: String, action: String) {
        // The sheet is open only once its gallery tab label shows, so the scroll below never
        // searches a tab row that has not been composed yet.
        compose.onNodeWithContentDescription("Вложение").performClick()
        shows("Галерея")
        // The scrollable node is picked as the one holding the gallery tab, so the scroll moves
        // the sheet's tab row rather than another scrollable node, and brings a tab into view that
        // may lie past the 480dp width.
        compose.onNode(hasScrollToNodeAction() and hasAnyDescendant(hasText("Галерея"))).performScrollToNode(hasText(tab))
        compose.onNodeWithText(tab).performClick()
        // Waiting for the action's label keeps the click from running before the chosen tab's
        // content has been composed.
        shows(action)
        compose.onNodeWithText(action).performClick()
    }

    private fun composerText(): String {
        var text = ""
        // The view may only be read on the UI thread, so the lambda copies the text into a local.
        // A null editText() throws here instead of returning an empty string.
        compose.runOnUiThread { text = editText()!!.text.toString() }
        return text
    }

    /**
     * Goes straight to the server as Bob and decodes the created channel, so tests can read its id
     * and invite token.
     */
    private fun bobCreatesChannel(title: String): ChatDto =
        json.decodeFromString(bobCall("POST", "chats", """{"type":"channel","title":"$title"}"""))

    /** The chat the updates bot's last message went to. */
    private fun botChat() = server.store.tx { messages.values.last().chatId }

    @Test
    fun `M2 a poll made from the attachment sheet reaches the other user`() {
        show()
        attach("Опрос", "Создать опрос")
        shows("Новый опрос")
        // The fields are taken by index: the question first, then two options. The dialog's text
        // fields must keep that order.
        val fields = compose.onAllNodes(hasSetTextAction())
        fields[0].performTextInput("Tea or coffee?")
        fields[1].performTextInput("Tea")
        fields[2].performTextInput("Coffee")
        compose.onNodeWithText("Создать").performClick()
        // A poll counts as received only when it carries both the question and the second option.
        until { seen().any { it.type == "poll" && it.body.contains("Tea or coffee?") && it.body.contains("Coffee") } }
    }

    @Test
    fun `CH16 the sheet's schedule sends the composer's text later`() {
        show()
        // The text is put into the composer before the sheet opens, because scheduling takes
        // whatever the composer already holds.
        compose.runOnUiThread { editText()!!.setText("see you later") }
        attach("Ещё", "Отложенное сообщение")
        shows("Через 5 минут")
        compose.onNodeWithText("Через 5 минут").performClick()
        // The server must store the message with a scheduledAt time. The assertion below then
        // shows it has not yet been delivered to the other side.
        until { server.store.tx { messages.values.any { it.body == "see you later" && it.scheduledAt != null } } }
        assertTrue(seen().none { it.body == "see you later" })
    }

    @Test
    fun `CH40 sends the weather the server holds for the city as a weather card`() {
        // The weather reading is seeded before the screen opens, so the server can answer the
        // lookup for this city.
        server.store.tx { tools.weather += WeatherReading("Moscow", 55.75, 37.62, 21.5, "ясно") }
        show()
        attach("Ещё", "Погода")
        compose.onNodeWithText("Отправить").performClick()
        // Sending before any lookup only shows a prompt; this checks that guard before the real
        // lookup.
        shows("Сначала узнайте погоду")
        compose.onNode(hasSetTextAction()).performTextInput("Moscow")
        compose.onNodeWithText("Узнать погоду").performClick()
        // The preview is built from the seeded reading: the city, 21.5 with °C, then the condition
        // text.
        shows("🌤 Moscow: 21.5°C ясно")
        compose.onNodeWithText("Отправить").performClick()
        // The weather card's body is JSON, and it keeps the full 21.5 as tempC.
        until { seen().any { it.type == "weather" && it.body.contains("\"tempC\":21.5") } }
        shows("Moscow")
        // The card shows 21.5 as 21°, so it drops the fraction rather than rounding half up.
        shows("21°")
    }

    @Test
    fun `CH42 currency rates converted by the server go into the draft`() {
        // Both rates are per one USD, so the draft text gets one line per currency, with the
        // values unchanged.
        server.store.tx { tools.usdRates += mapOf("RUB" to 90.0, "EUR" to 0.9) }
        show()
        attach("Ещё", "Курсы валют")
        // The rates arrive asynchronously, so each poll lets Compose settle first. substring
        // allows more text around the two joined lines.
        until { compose.waitForIdle(); compose.onAllNodesWithText("1 USD = 90.0 RUB\n1 USD = 0.9 EUR", substring = true).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("В черновик").performClick()
        until { compose.waitForIdle(); composerText().contains("1 USD = 90.0 RUB\n1 USD = 0.9 EUR") }
    }

    @Test
    fun `CH41 shares my place as the server's map link`() {
        val app = RuntimeEnvironment.getApplication()
        // Both location permissions are granted, and the GPS provider is enabled with a last known
        // fix, so the location tool reads a position without asking.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val lm = app.getSystemService(LocationManager::class.java)
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        // The fix is stamped with the current time, together with the 60, 30 position.
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 60.0; longitude = 30.0; time = System.currentTimeMillis()
        })
        show()
        attach("Ещё", "Место")
        compose.onNodeWithText("Моё место").performClick()
        shows("📍 Моё местоположение")
        compose.onNodeWithText("Отправить").performClick()
        until {
            seen().any {
                // Worked numbers from 60, 30: the bbox is longitude then latitude, each widened by
                // 0.01, giving 29.99, 59.99, 30.01, 60.01 to four decimals. The marker is latitude
                // then longitude. Each comma is percent-encoded as %2C.
                it.body == "📍 Моё местоположение\nhttps://www.openstreetmap.org/export/embed.html?" +
                    "bbox=29.9900%2C59.9900%2C30.0100%2C60.0100&layer=mapnik&marker=60.0000%2C30.0000"
            }
        }
    }

    @Test
    fun `CH43 speech to text puts the recognizer's words into the composer`() {
        show()
        attach("Ещё", "Речь в текст")
        // The shadow activity records the intents started for a result, so the recognizer request
        // can be captured and answered.
        val activity = shadowOf(compose.activity)
        var asked: Intent? = null
        // The next started activity is taken once it appears. It is kept in asked, so that the
        // same intent can be answered.
        until { compose.waitForIdle(); asked = activity.nextStartedActivityForResult?.intent; asked != null }
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked!!.action)
        // The recognizer's result list holds one phrase, and the composer must show exactly that
        // phrase.
        activity.receiveResult(asked, Activity.RESULT_OK, Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, arrayListOf("привет")))
        until { compose.waitForIdle(); composerText() == "привет" }
    }

    @Test
    fun `CH44 a link of this server gets its preview and opens on a tap`() {
        // The URL lies on the stub server's own base, so the preview comes from that server. The
        // test expects the preview title Cat for this path.
        val url = "${server.baseUrl}/u/cat"
        bobSends(url)
        show()
        shows("Cat")
        compose.onNodeWithText("Cat").performClick()
        // A tap must start an ACTION_VIEW activity whose data is exactly the sent URL.
        until { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity?.let { it.action == Intent.ACTION_VIEW && it.dataString == url } == true }
    }

    @Test
    fun `CH44 a page's link shows the title and description the server read from the page`() {
        // The page has both a plain title and an og:title, and its description holds an &amp;
        // entity. The checks below need the og:title to win and the entity to be decoded into &.
        File(server.store.dataDir, "app/news.html").apply { parentFile!!.mkdirs() }.writeText("<html><head><title>Plain title</title>" +
            "<meta property=\"og:title\" content=\"Горные новости\"><meta name=\"description\" content=\"Снег на перевалах &amp; ветер\"></head></html>")
        bobSends("${server.baseUrl}/app/news.html")
        show()
        shows("Горные новости")
        shows("Снег на перевалах & ветер")
    }

    @Test
    fun `CH45 joins a channel from its invite link in the chat`() {
        val channel = bobCreatesChannel("Tools news")
        // The invite token is read straight from the server's store, to build the join link that
        // Bob sends.
        val token = server.store.tx { chats[channel.id]!!.inviteToken }
        val link = "${server.baseUrl}/join/$token"
        bobSends(link)
        show()
        shows(link)
        // near the text's start: the middle of a wrapped link may lie past its last character
        compose.onAllNodesWithText(link, useUnmergedTree = true)[0].performTouchInput { click(Offset(8f, 8f)) }
        compose.mainClock.advanceTimeBy(1_000) // a tap counts once the double-tap wait is over
        // The subscribe button shows only after the tap on the link has been handled.
        shows("Подписаться")
        compose.onNodeWithText("Подписаться").performClick()
        // Joining is checked on the server: Ann's id must be in the channel's member set.
        until { server.store.tx { annId in chats[channel.id]!!.members } }
    }

    @Test
    fun `CH46 comments on a channel post`() {
        val channel = bobCreatesChannel("Tools news")
        // Ann joins through her repository before the screen opens, so she sees the channel as a
        // member.
        runBlocking { graph.chatRepository().joinChannel(server.store.tx { chats[channel.id]!!.inviteToken!! }).getOrThrow() }
        bobCall("POST", "chats/${channel.id}/messages", """{"body":"post one"}""")
        show(channel.id, "Tools news", "channel")
        shows("Комментировать")
        compose.onNodeWithText("Комментировать").performClick()
        // A post with no comments opens its comment view on the empty-state text.
        shows("Пока нет комментариев — напишите первым")
        compose.onNode(hasSetTextAction()).performTextInput("first!")
        compose.onNodeWithText("➤").performClick()
        // The comment must be stored with Ann's id as its author, then show in the list.
        until { server.store.tx { comments.values.any { it.body == "first!" && it.userId == annId } } }
        shows("first!")
    }

    @Test
    fun `CH46 deletes my own comment, while others' comments keep no delete`() {
        val channel = bobCreatesChannel("Tools news")
        runBlocking { graph.chatRepository().joinChannel(server.store.tx { chats[channel.id]!!.inviteToken!! }).getOrThrow() }
        // The post is decoded for its id, which the comment endpoints need.
        val post = json.decodeFromString<MessageDto>(bobCall("POST", "chats/${channel.id}/messages", """{"body":"post one"}"""))
        bobCall("POST", "chats/${channel.id}/messages/${post.id}/comments", """{"body":"from Bob"}""")
        // Ann's comment goes through the API directly, so both comments exist before the screen
        // opens.
        runBlocking { graph.api().addMessageComment(channel.id, post.id, CreateMessageCommentRequest("from Ann")) }
        show(channel.id, "Tools news", "channel")
        // The post's button carries the comment count, 2 here.
        shows("Комментарии: 2")
        compose.onNodeWithText("Комментарии: 2").performClick()
        shows("from Ann")
        // Exactly one delete button shows, although there are two comments: only Ann's own comment
        // gets one.
        assertEquals(1, compose.onAllNodesWithText("Удалить").fetchSemanticsNodes().size)
        compose.onNodeWithText("Удалить").performClick()
        // The server's store must keep only Bob's comment, and the list must then drop Ann's.
        until { server.store.tx { comments.values.map { it.body } } == listOf("from Bob") }
        until { compose.onAllNodesWithText("from Ann").fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun `CH48 the release team approves a test APK and builds the draft from the updates bot's cards`() {
        // Ann is made a moderator here, which the refusal test below leaves out.
        server.makeModerator(annId)
        // publishCanary returns the canary's id, so its status can be checked in the store.
        val id = server.publishCanary("apk", 999, "9.9.9", "faster chats", annId, apk = ByteArray(16))
        server.publishApkDraft(1000, "10.0", "next things", annId)
        show(botChat(), "Обновления")
        shows("Одобрить")
        compose.onNodeWithText("Одобрить").performClick()
        // Approval changes two things on the server: the canary's status, and the release's
        // versionName, which becomes the canary's.
        until { server.store.tx { canaries[id]!!.status == "approved" && release.versionName == "9.9.9" } }
        compose.onNodeWithText("Создать APK").performClick()
        // The draft's button must move the stored APK draft into the building status.
        until { server.store.tx { apkDraft?.status == "building" } }
    }

    @Test
    fun `CH48 a test APK's card starts its download`() {
        server.publishCanary("apk", 999, "9.9.9", "faster chats", annId, apk = ByteArray(16))
        show(botChat(), "Обновления")
        shows("Установить")
        compose.onNodeWithText("Установить").performClick()
        // The install button has to start ApkUpdateService.
        until { shadowOf(RuntimeEnvironment.getApplication()).nextStartedService?.component?.className == ApkUpdateService::class.java.name }
        compose.waitForIdle()
        // After the download starts, the card must not show its error label.
        assertTrue(compose.onAllNodesWithText("Нет данных теста").fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun `CH48 a canary card's decision is refused to a user outside the release team`() {
        // Ann is not a moderator in this test, so the server refuses her decision.
        val id = server.publishCanary("pwa", 5, "shell-5", "new shell", annId)
        show(botChat(), "Обновления")
        shows("Отклонить")
        compose.onNodeWithText("Отклонить").performClick()
        shows("Only the release team can do this")
        // The refusal leaves the canary pending in the store.
        assertEquals("pending", server.store.tx { canaries[id]!!.status })
    }

    @Test
    fun `CH48 an update offered in the bot's message starts its download`() {
        // A release with an APK exists before the bot posts its update message, so the card's
        // download has something to fetch.
        server.publishRelease(999, "9.9.9", apk = ByteArray(16))
        server.store.tx { postFromUpdatesBot(annId, "update", "Версия 9.9.9") }
        show(botChat(), "Обновления")
        shows("Скачать")
        compose.onNodeWithText("Скачать").performClick()
        until { shadowOf(RuntimeEnvironment.getApplication()).nextStartedService?.component?.className == ApkUpdateService::class.java.name }
    }
}
