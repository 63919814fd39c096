/*
 * Drives the story viewer and story creation screens under Robolectric against a stub server that
 * each test starts in a fresh temporary directory. setUp registers two users and a chat between
 * them. One user acts through the graph's repositories, and the other acts through raw HTTP calls
 * made by callAs with its saved token. Each test builds a view model and mounts its screen through
 * content, so navigation callbacks land in events and picker launches are answered from picks.
 * Because server work finishes asynchronously, tests wait through await for text on screen or
 * through until for other effects. A picker needs its file queued in picks before the button that
 * launches it is clicked.
 */
package com.wellalix.app.ui.stories

import android.net.Uri
import android.os.Looper
import androidx.activity.OnBackPressedDispatcherOwner
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.activity.compose.LocalOnBackPressedDispatcherOwner
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.camera.camera2.Camera2Config
import androidx.camera.lifecycle.ExperimentalCameraProviderConfiguration
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.click
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.wellalix.app.answeringResults
import com.wellalix.app.data.api.BackendUrl
import com.wellalix.app.data.local.SettingsStoreDrain
import com.wellalix.app.data.model.StatusDto
import com.wellalix.app.di.DataTestComponent
import com.wellalix.app.ui.components.getQuickEmojis
import com.wellalix.app.ui.theme.QchatTheme
import com.wellalix.stubserver.StubServer
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.cancel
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
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Stories (jobs S1–S10) through StoryViewerScreen and CreateStoryScreen with their view models
 * built as their Hilt factories build them, against the replacement server: Ann is signed in and
 * has a private chat with Bob, so each sees the other's stories. Pickers answer with files the
 * test supplies.
 */
@RunWith(RobolectricTestRunner::class)
class StoriesTest {
    /**
     * Order -1 places this rule outside the compose rule, so it starts before the composition
     * exists and finishes after it is torn down.
     */
    @get:Rule(order = -1)
    val drain = SettingsStoreDrain()
    @get:Rule
    val compose = createComposeRule()

    private lateinit var server: StubServer
    private lateinit var graph: DataTestComponent
    private lateinit var dataDir: File
    private lateinit var bobToken: String
    /**
     * The ids stay 0 until setUp fills them from the registration and chat responses.
     */
    private var bobId = 0L
    private var annId = 0L
    private var bobChat = 0L
    /**
     * Each callback appends a list whose first element names the event and whose remaining
     * elements are its arguments, for example listOf("chat", chatId, name); tests compare against
     * events.single().
     */
    private val events = mutableListOf<List<Any?>>()
    /**
     * The view models are built by hand, so nothing clears them; tearDown cancels their scopes
     * itself.
     */
    private val vms = mutableListOf<ViewModel>()
    /**
     * Consumed first-in first-out by pickerOwner; a launch with nothing queued makes removeFirst
     * throw NoSuchElementException.
     */
    private val picks = ArrayDeque<Uri>()
    private val http = OkHttpClient()

    /** Answers every picker launch with the next file of [picks]. */
    private val pickerOwner = answeringResults { input ->
        // A permission request (the story camera's) is denied: Robolectric has no camera.
        if (input is Array<*>) input.associateWith { false } else picks.removeFirst()
    }

    @Before
    fun setUp() = runBlocking {
        // This directory is the stub server's data directory, so uploaded files can be read back
        // from it by their URL path.
        dataDir = Files.createTempDirectory("stories").toFile()
        // A three-byte file under the stickers folder makes cat1.png show up as a sticker, which
        // S9 picks.
        File(dataDir, "uploads/stickers/cats").mkdirs()
        File(dataDir, "uploads/stickers/cats/cat1.png").writeBytes(byteArrayOf(1, 2, 3))
        server = StubServer.start(dataDir = dataDir)
        // The API base is pointed at the stub server's address before the graph and its clients
        // are built.
        BackendUrl.base = server.baseUrl
        graph = DataTestComponent.create(RuntimeEnvironment.getApplication())
        val auth = graph.authRepository()
        val bob = auth.register("bob@test.example", "secret1", "Bob", "bob").getOrThrow()
        bobId = bob.user.id
        bobToken = bob.accessToken
        annId = auth.register("ann@test.example", "secret1", "Ann", "ann").getOrThrow().user.id
        // The private chat is created here so that S4 can expect the reply to arrive in exactly
        // this chat id.
        bobChat = graph.chatRepository().createChat(userId = bobId).getOrThrow().id
        // With a trailing Unit the runBlocking block has type Unit, so setUp returns Unit, as
        // JUnit requires, rather than the chat id.
        Unit
    }

    @After
    fun tearDown() {
        // This stops view model coroutines that would otherwise keep running against the server
        // that is stopped next.
        vms.forEach { it.viewModelScope.cancel() }
        server.stop()
    }

    /**
     * Sends one request to /api/<path> as the token's owner and returns the response body as a
     * string. A body is attached only when json is given, which leaves GET requests bodiless. Any
     * non-2xx status throws an IllegalStateException naming the path and the code.
     */
    private fun callAs(token: String, method: String, path: String, json: String? = null): String {
        val body = json?.toRequestBody("application/json".toMediaType())
        val req = Request.Builder().url("${server.baseUrl}/api/$path").header("Authorization", "Bearer $token")
            .method(method, body).build()
        return http.newCall(req).execute().use { check(it.isSuccessful) { "$path: ${it.code}" }; it.body!!.string() }
    }

    /**
     * Takes the first "id": followed by digits in the response, so a reply starting {"id":42,...
     * yields 42.
     */
    private fun bobPosts(text: String): Long =
        Regex("\"id\":(\\d+)").find(callAs(bobToken, "POST", "statuses", """{"type":"text","content":"$text"}"""))!!.groupValues[1].toLong()

    /**
     * Posts through the graph's repository, so the story belongs to the user the graph is signed
     * in as.
     */
    private fun annPosts(text: String): StatusDto = runBlocking { graph.chatRepository().createStatus("text", text).getOrThrow() }

    private fun myStatuses(): List<StatusDto> = runBlocking { graph.api().getMyStatuses() }

    /**
     * Captured from the composition in content, and stays null until setContent has run.
     */
    private var backOwner: OnBackPressedDispatcherOwner? = null
    /**
     * Runs on idle so the back press is dispatched on the main thread after pending composition
     * work has finished.
     */
    private fun pressBack() = compose.runOnIdle { backOwner!!.onBackPressedDispatcher.onBackPressed() }

    /**
     * Every screen gets the picker registry owner and the app theme; the back dispatcher owner is
     * recorded for pressBack.
     */
    private fun content(body: @Composable () -> Unit) = compose.setContent {
        backOwner = LocalOnBackPressedDispatcherOwner.current
        CompositionLocalProvider(LocalActivityResultRegistryOwner provides pickerOwner) { QchatTheme { body() } }
    }

    /**
     * The "userId" entry in the saved state selects whose stories the view model loads.
     */
    private fun viewer(userId: Long): StoryViewerViewModel {
        // Same constructor arguments a Hilt factory would pass.
        val vm = StoryViewerViewModel(SavedStateHandle(mapOf("userId" to userId)), graph.chatRepository(), graph.tokenStorage())
        vms += vm
        content {
            StoryViewerScreen(
                onBack = { events += listOf("back") },
                onOpenChat = { id, name -> events += listOf("chat", id, name) },
                viewModel = vm,
            )
        }
        return vm
    }

    private fun creator(): CreateStoryViewModel {
        val vm = CreateStoryViewModel(graph.chatRepository(), graph.api())
        vms += vm
        content {
            CreateStoryScreen(onBack = { events += listOf("back") }, onPublished = { events += listOf("published") }, viewModel = vm)
        }
        return vm
    }

    /**
     * By default the file holds 2048 bytes counting 0, 1, 2 and so on, with toByte wrapping them
     * so 200 becomes -56; S8 and S10 check that exactly 2048 bytes reach the server.
     */
    private fun file(name: String, bytes: ByteArray = ByteArray(2048) { it.toByte() }): Uri =
        Uri.fromFile(File(dataDir, name).apply { writeBytes(bytes) })

    /**
     * Polls for up to 10 seconds, running queued main-looper tasks and sleeping 20 ms each round.
     * It throws "timed out" when the deadline passes, and it suits conditions the semantics tree
     * can't show, such as server state.
     */
    private fun until(cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    private fun await(text: String) = compose.waitUntil(10_000) { has(text) }
    /**
     * A substring match, so "Просмотры: 1" also matches has("Просмотры").
     */
    private fun has(text: String) = compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    /**
     * Finds the editable node whose text or label contains the placeholder, then types into it.
     */
    private fun type(placeholder: String, text: String) =
        compose.onNode(hasSetTextAction() and hasText(placeholder, substring = true)).performTextInput(text)

    @Test
    fun `S1 watches a user's stories in order and reports the views`() {
        val first = bobPosts("first story")
        bobPosts("second story")
        viewer(bobId)
        await("first story")
        // A tap on the right part of the screen, at 80% of the width, advances to the next story;
        // the tap at 20% below goes back.
        compose.onRoot().performTouchInput { click(Offset(width * 0.8f, height / 2f)) }
        await("second story")
        compose.onRoot().performTouchInput { click(Offset(width * 0.2f, height / 2f)) }
        await("first story")
        // Although the first story was shown twice, the server's viewer list for it must come to
        // report a view count of 1.
        until { callAs(bobToken, "GET", "statuses/$first/viewers").contains("\"viewCount\":1") }
    }

    @Test
    fun `S2 likes a story`() {
        bobPosts("like me")
        val vm = viewer(bobId)
        await("like me")
        compose.onNodeWithContentDescription("Лайк").performClick()
        // The viewer holds exactly one status here, and single() throws if it holds any other
        // number.
        until { vm.statuses.value.single().likedByMe }
        assertTrue(callAs(bobToken, "GET", "statuses/me").contains("\"likeCount\":1"))
    }

    @Test
    fun `S3 reads and adds story comments`() {
        val id = bobPosts("comment me")
        // The story owner comments before the viewer opens, so the comment sheet has to load
        // existing comments and not only new ones.
        callAs(bobToken, "POST", "statuses/$id/comments", """{"body":"thanks for watching"}""")
        viewer(bobId)
        await("comment me")
        compose.onNodeWithContentDescription("Комментарии").performClick()
        await("thanks for watching")
        type("Написать комментарий", "great one")
        compose.onNodeWithContentDescription("Отправить комментарий").performClick()
        until { callAs(bobToken, "GET", "statuses/$id/comments").contains("great one") }
        await("great one")
    }

    @Test
    fun `S4 replies privately to a story and opens the chat`() {
        bobPosts("reply to me")
        viewer(bobId)
        await("reply to me")
        type("Ответить", "nice story")
        // The IME action on the reply field sends it. The expected result is the chat callback
        // carrying the chat id from setUp and the owner's display name.
        compose.onNode(hasSetTextAction() and hasText("nice story")).performImeAction()
        until { events.isNotEmpty() }
        assertEquals(listOf("chat", bobChat, "Bob"), events.single())
        assertTrue(runBlocking { graph.chatRepository().getMessages(bobChat).getOrThrow() }.any { it.body == "nice story" })
    }

    @Test
    fun `S5 shows who viewed my story`() {
        val mine = annPosts("my story")
        // The other user marks the story viewed through the raw API, which makes the viewer count
        // label read 1.
        callAs(bobToken, "POST", "statuses/${mine.id}/view", "{}")
        viewer(annId)
        await("my story")
        compose.onNodeWithText("Просмотры: 1").performClick()
        await("Bob")
    }

    @Test
    fun `S6 deletes my story`() {
        annPosts("delete me")
        viewer(annId)
        await("delete me")
        compose.onNodeWithContentDescription("Удалить").performClick()
        until { events.isNotEmpty() }
        assertEquals(listOf("back"), events.single())
        // After deletion the signed-in user has no statuses left on the server.
        assertTrue(myStatuses().isEmpty())
    }

    @Test
    fun `a user without stories sees none and goes back`() {
        viewer(bobId)
        await("Историй нет")
        compose.onNodeWithText("Назад").performClick()
        assertEquals(listOf("back"), events.single())
    }

    @Test
    fun `S7 posts a text story`() {
        creator()
        type("Текст истории", "hello friends")
        // the typed text is drawn light on the dark editor
        val layout = mutableListOf<TextLayoutResult>()
        // The action hands the field's layout to the lambda, which appends it to the list; a
        // luminance above 0.5 means a light text colour.
        compose.onNode(hasSetTextAction()).performSemanticsAction(SemanticsActions.GetTextLayoutResult) { it(layout) }
        assertTrue(layout.single().layoutInput.style.color.luminance() > 0.5f)
        // The publish button may lie below the visible area, so it is scrolled into view before
        // the click.
        compose.onNodeWithText("Опубликовать").performScrollTo().performClick()
        await("История опубликована")
        compose.onNodeWithText("Готово").performClick()
        assertEquals(listOf("published"), events.single())
        assertEquals(listOf("text" to "hello friends"), myStatuses().map { it.type to it.content })
    }

    @Test
    fun `S8 posts a photo with a caption and a video through the editor`() {
        creator()
        compose.onNodeWithText("Фото").performClick()
        // Queued before the click because the picker is answered as soon as it launches.
        picks += file("photo.jpg")
        compose.onNodeWithText("Выбрать фото").performClick()
        compose.waitUntil(10_000) { compose.onAllNodes(hasContentDescription("Фото истории")).fetchSemanticsNodes().isNotEmpty() }
        type("Подпись", "at the sea")
        compose.onNodeWithText("Опубликовать").performScrollTo().performClick()
        await("История опубликована")
        compose.onNodeWithText("Готово").performClick()

        compose.onNodeWithText("Видео").performClick()
        picks += file("clip.mp4")
        compose.onNodeWithText("Выбрать видео").performClick()
        await("Редактор видео")
        compose.onNodeWithText("Текст").performClick()
        type("Текст на видео", "wow")
        compose.onNodeWithText("Готово").performClick()
        await("Видео опубликовано в статус")
        // Sorting by id puts the photo first. The assertion then expects the video story to carry
        // the same caption as the photo.
        val posted = myStatuses().sortedBy { it.id }
        assertEquals(listOf("image" to "at the sea", "video" to "at the sea"), posted.map { it.type to it.content })
        // Each mediaUrl, stripped of its leading slash, is a path under the server's data
        // directory, and both stored uploads must keep all 2048 bytes.
        assertTrue(posted.all { File(dataDir, it.mediaUrl!!.removePrefix("/")).length() == 2048L })
    }

    @Test
    fun `back with the emoji panel open in the video editor closes only the panel`() {
        creator()
        compose.onNodeWithText("Видео").performClick()
        picks += file("clip.mp4")
        compose.onNodeWithText("Выбрать видео").performClick()
        await("Редактор видео")
        compose.onNodeWithContentDescription("Эмодзи").performClick()
        await(getQuickEmojis().first())
        // With the panel open, back must close the panel while the video editor stays on screen.
        pressBack()
        compose.waitForIdle()
        assertTrue(has("Редактор видео") && !has(getQuickEmojis().first()))
    }

    @Test
    @OptIn(ExperimentalCameraProviderConfiguration::class)
    fun `the story camera shows why it can't open and closes back to the editor`() {
        // The app's merged manifest names camera2 as CameraX's default; Robolectric's manifest doesn't.
        runCatching { ProcessCameraProvider.configureInstance(Camera2Config.defaultConfig()) }
        creator()
        compose.onNodeWithText("Фото").performClick()
        // pickerOwner answers the permission request with every permission denied, so the camera
        // screen shows its reason text instead of a preview.
        compose.onNodeWithContentDescription("Камера").performClick()
        await("Нужны камера и микрофон")
        compose.onNodeWithText("Нажмите — фото · удерживайте — видео").assertExists()
        pressBack()
        await("Выбрать фото")
        assertTrue(!has("Нужны камера и микрофон"))
    }

    @Test
    fun `a failed upload keeps the photo and shows why`() {
        creator()
        compose.onNodeWithText("Фото").performClick()
        picks += file("photo.jpg")
        compose.onNodeWithText("Выбрать фото").performClick()
        compose.waitUntil(10_000) { compose.onAllNodes(hasContentDescription("Фото истории")).fetchSemanticsNodes().isNotEmpty() }
        // With the server stopped the upload fails. The error text shown must contain the server's
        // host address, and the publish button must stay.
        server.stop()
        compose.onNodeWithText("Опубликовать").performScrollTo().performClick()
        await("127.0.0.1")
        assertTrue(!has("История опубликована") && has("Опубликовать"))
    }

    @Test
    fun `S9 posts a sticker story`() {
        creator()
        compose.onNodeWithText("Смайл").performClick()
        // The sticker tile is labelled with the file name written in setUp.
        compose.waitUntil(10_000) { compose.onAllNodes(hasContentDescription("cat1.png")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("cat1.png").performClick()
        await("Смайл опубликован")
        // The sticker story is an image whose media URL is the sticker's existing path, so no new
        // file is uploaded.
        assertEquals(listOf("image" to "/uploads/stickers/cats/cat1.png"), myStatuses().map { it.type to it.mediaUrl })
    }

    @Test
    fun `S10 adds uploaded music to a video story`() {
        creator()
        compose.onNodeWithText("Видео").performClick()
        picks += file("clip.mp4")
        compose.onNodeWithText("Выбрать видео").performClick()
        await("Редактор видео")
        compose.onNodeWithText("Музыка").performClick()
        picks += file("song.mp3")
        compose.onNodeWithText("Своя музыка").performClick()
        // The check-mark prefix appears once a track is chosen; the full label is then compared
        // with the title the server's music pack reports.
        await("✓ ")
        val shelf = runBlocking { graph.api().statusMusicPack() }.tracks
        assertEquals(1, shelf.size)
        await("✓ ${shelf.single().title}")
        // The uploaded song is stored at its URL path under the data directory with all 2048
        // bytes.
        assertEquals(2048L, File(dataDir, shelf.single().url.removePrefix("/")).length())
    }
}
