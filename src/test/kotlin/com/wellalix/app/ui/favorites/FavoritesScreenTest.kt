/*
 * Drives FavoritesScreen with a real FavoritesViewModel over the app's data graph, against a
 * StubServer started for each test, with Ann registered in setUp as the signed-in user. Each test
 * seeds items through the repository or API and shows the screen in Russian inside the app theme.
 * It then acts through Compose test nodes and checks the server's list with getFavorites. Waits
 * are polled by await on Compose for a text, or by until on any condition while it steps the main
 * looper, and both give up after 10 seconds.
 */
package com.wellalix.app.ui.favorites

import android.content.ClipboardManager
import android.content.Context
import android.net.Uri
import android.os.Looper
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.viewModelScope
import com.wellalix.app.answeringResults
import com.wellalix.app.data.api.BackendUrl
import com.wellalix.app.data.local.AppLanguage
import com.wellalix.app.data.local.SettingsStoreDrain
import com.wellalix.app.data.model.CreateFavoriteRequest
import com.wellalix.app.di.DataTestComponent
import com.wellalix.app.ui.chat.ChatTestApp
import com.wellalix.app.ui.i18n.ProvideL10n
import com.wellalix.app.ui.theme.QchatTheme
import com.wellalix.stubserver.StubServer
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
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
import java.io.File
import java.io.RandomAccessFile
import java.time.Duration
import org.robolectric.annotation.Config

/** Saved messages (jobs F1–F8) through FavoritesScreen and FavoritesViewModel against the replacement server. */
@RunWith(RobolectricTestRunner::class)
class FavoritesScreenTest {
    /**
     * The lower order puts SettingsStoreDrain around the compose rule, so it wraps the whole test
     * including the compose teardown.
     */
    @get:Rule(order = -1)
    val drain = SettingsStoreDrain()
    @get:Rule
    val compose = createComposeRule()

    private lateinit var server: StubServer
    private lateinit var graph: DataTestComponent
    /**
     * Every view model made by vm() is kept here, so tearDown can cancel its scope before the
     * server stops.
     */
    private val vms = mutableListOf<FavoritesViewModel>()
    /**
     * Records each chat id and title pair that the screen hands to its open-chat callback.
     */
    private val opened = mutableListOf<Pair<Long, String>>()

    @Before
    fun setUp() {
        server = StubServer.start()
        BackendUrl.base = server.baseUrl
        graph = DataTestComponent.create(RuntimeEnvironment.getApplication())
        // Registering leaves Ann signed in, which note() and the screen's own loads rely on, and
        // getOrThrow fails setUp if registration fails.
        runBlocking { graph.authRepository().register("ann@test.example", "secret1", "Ann", "ann").getOrThrow() }
    }

    @After
    fun tearDown() {
        vms.forEach { it.viewModelScope.cancel() }
        server.stop()
    }

    private fun vm() = FavoritesViewModel(graph.chatRepository()).also { vms += it }

    /** Shows the screen; [picker] stands in for the system's file picker where a test picks a file. */
    private fun show(vm: FavoritesViewModel = vm(), picker: ActivityResultRegistryOwner? = null): FavoritesViewModel {
        compose.setContent {
            QchatTheme {
                ProvideL10n(AppLanguage.RU) {
                    // Without a picker the screen keeps the default result registry. With one,
                    // LocalActivityResultRegistryOwner is overridden, so the screen's launchers
                    // register with the test's owner.
                    if (picker == null) {
                        // The first lambda does nothing, and the second records which chat the
                        // screen asks to open.
                        FavoritesScreen({}, { id, title -> opened += id to title }, vm)
                    } else {
                        CompositionLocalProvider(LocalActivityResultRegistryOwner provides picker) {
                            FavoritesScreen({}, { id, title -> opened += id to title }, vm)
                        }
                    }
                }
            }
        }
        return vm
    }

    /**
     * Saves a note through the repository, outside the screen, and returns its id, so tests can
     * seed items before show().
     */
    private fun note(body: String) = runBlocking { graph.chatRepository().createNoteFavorite(body).getOrThrow().id }
    /**
     * Reads the saved items straight from the API, and these are what the assertions compare
     * against.
     */
    private fun saved() = runBlocking { graph.api().getFavorites() }
    /**
     * Waits up to 10 000 ms for any node whose text equals the given text.
     */
    private fun await(text: String) = compose.waitUntil(10_000) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }
    /**
     * Polls cond, stepping the Robolectric main looper 50 ms at a time and sleeping 20 ms of real
     * time between tries, so that both main-thread work and the calls to the server can finish. It
     * fails with "timed out" after 10 seconds.
     */
    private fun until(cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(20)
        }
    }

    /** Opens an item's action menu and picks [action] there. */
    private fun menu(item: String, action: String) {
        // Waits for the item and then for the menu entry, because each one appears only after
        // loading or after the tap.
        await(item)
        compose.onNodeWithText(item).performClick()
        await(action)
        compose.onNodeWithText(action).performClick()
    }

    @Test
    fun `F1 lists my saved items oldest first`() {
        note("one")
        note("two")
        show()
        await("one")
        await("two")
        // Compares the top edges of the two rows, and the older note must sit higher on the
        // screen.
        val tops = listOf("one", "two").map { compose.onNodeWithText(it).fetchSemanticsNode().boundsInRoot.top }
        assertTrue(tops[0] < tops[1])
    }

    @Test
    fun `F2 saves a trimmed text note`() {
        show()
        // The spaces around the text test trimming, because the server must store the body without
        // them.
        compose.onNode(hasSetTextAction()).performTextInput("  buy milk  ")
        compose.onNodeWithContentDescription("Отправить").performClick()
        until { saved().isNotEmpty() }
        assertEquals(listOf("buy milk"), saved().map { it.body })
        // The padded text leaving the node tree shows that the input field was cleared after
        // sending.
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("  buy milk  ")).fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun `F3 saves a picked file under its name`() {
        // Only the file's name is checked, and the three bytes just give the picker something to
        // return.
        val file = File(RuntimeEnvironment.getApplication().cacheDir, "p.jpg").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        val picker = answeringResults { Uri.fromFile(file) }
        show(picker = picker)
        compose.onNodeWithContentDescription("Прикрепить").performClick()
        await("Фото или файл")
        compose.onNodeWithText("Фото или файл").performClick()
        until { saved().isNotEmpty() }
        val f = saved().single()
        assertEquals("p.jpg", f.body)
        // Any non-blank mediaUrl passes, and no particular address is required.
        assertTrue(!f.mediaUrl.isNullOrBlank())
    }

    @Test
    fun `a picked video far over 25 MB is refused with the size message`() {
        // setLength makes the file 3 << 30 = 3 221 225 472 bytes long without writing content, far
        // over the 25 MB limit, so nothing may be saved.
        val file = File(RuntimeEnvironment.getApplication().cacheDir, "film.mp4").apply { RandomAccessFile(this, "rw").use { it.setLength(3L shl 30) } }
        val picker = answeringResults { Uri.fromFile(file) }
        show(picker = picker)
        compose.onNodeWithContentDescription("Прикрепить").performClick()
        await("Фото или файл")
        compose.onNodeWithText("Фото или файл").performClick()
        await("Файл слишком большой (макс. 25 МБ)")
        assertTrue(saved().isEmpty())
    }

    @Test
    @Config(application = ChatTestApp::class)
    fun `F4 saves a GIF picked in the emoji panel`() {
        // ChatTestApp's entry point gets this test's API before the screen is shown, so the emoji
        // panel's calls go to this server.
        ChatTestApp.Entry.api = graph.api()
        // A single GIF file in the server's uploads folder gives the GIF search one result, and
        // its bytes are only the GIF89a header.
        File(server.store.dataDir, "uploads/gifs/cat.gif").apply { parentFile!!.mkdirs(); writeBytes("GIF89a".toByteArray()) }
        show()
        compose.onNodeWithContentDescription("Эмодзи").performClick()
        compose.onNodeWithText("GIF").performClick()
        compose.mainClock.advanceTimeBy(1_000) // the panel waits for the query to settle
        // Alternates Compose idling with looper steps until at least one GIF tile is on screen.
        until { compose.waitForIdle(); compose.onAllNodesWithContentDescription("GIF").fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodesWithContentDescription("GIF")[0].performClick()
        // Any saved item with a media URL counts, and the GIF's name is not checked.
        until { saved().any { it.mediaUrl != null } }
    }

    @Test
    fun `F5 edits a note`() {
        note("draft")
        show()
        menu("draft", "Изменить")
        // Matching the edit field by its current text keeps the test from picking the new-note
        // input instead.
        compose.onNode(hasSetTextAction() and hasText("draft")).performTextReplacement("final")
        compose.onNodeWithText("Сохранить").performClick()
        await("Сохранено")
        assertEquals("final", saved().single().body)
    }

    @Test
    fun `F6 deletes selected items and one from its menu`() {
        listOf("a", "b", "c").forEach(::note)
        show()
        await("a")
        // The long press starts selection, and 400 ms of looper time pass before the tap that adds
        // b.
        compose.onNodeWithText("a").performTouchInput { longClick() }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        compose.onNodeWithText("b").performClick()
        // The toolbar icon opens a confirmation whose button has the same text, and the next line
        // presses that button.
        compose.onNodeWithContentDescription("Удалить").performClick()
        compose.onNodeWithText("Удалить").performClick()
        // The snackbar counts two deletions, leaving only c on the server, and c is then removed
        // through its own menu.
        await("Удалено: 2")
        assertEquals(listOf("c"), saved().map { it.body })
        menu("c", "Удалить")
        until { saved().isEmpty() }
    }

    @Test
    fun `F7 pins a note from its menu`() {
        note("keep")
        show()
        menu("keep", "Закрепить")
        await("Закреплённое сообщение")
        assertTrue(saved().single().isPinned)
    }

    @Test
    fun `F8 copies an item, opens the chat it was saved from and hints at polls`() {
        // Bob's registration switches the session to him, so Ann logs in again before she creates
        // the chat.
        val bob = runBlocking { graph.authRepository().register("bob@test.example", "secret1", "Bob", "bob").getOrThrow().user }
        runBlocking { graph.authRepository().login("ann@test.example", "secret1").getOrThrow() }
        val repo = graph.chatRepository()
        val chat = runBlocking { repo.createChat(userId = bob.id).getOrThrow().id }
        val msg = runBlocking { repo.sendMessage(chat, "see you at 5").getOrThrow().id }
        // This favorite refers to a message in a chat rather than a note, and the tests below use
        // it to open that chat.
        runBlocking { graph.api().createFavorite(CreateFavoriteRequest(kind = "message", chatId = chat, messageId = msg)) }
        show()
        menu("see you at 5", "Копировать")
        await("Скопировано")
        val clipboard = RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("see you at 5", clipboard.primaryClip!!.getItemAt(0).text.toString())
        menu("see you at 5", "Открыть чат")
        until { opened.isNotEmpty() }
        // The screen passes the chat's id and, as the title, the other member's name.
        assertEquals(chat to "Bob", opened.single())
        // Moves the Compose clock by 5 s so the copy's snackbar is gone before the attach button
        // is tapped.
        compose.mainClock.advanceTimeBy(5_000) // the copy's snackbar goes first
        compose.onNodeWithContentDescription("Прикрепить").performClick()
        await("Опрос")
        compose.onNodeWithText("Опрос").performClick()
        // Picking a poll only shows a hint, and the test ends when the hint appears.
        await("Заполните опрос и отправьте как заметку")
    }

    @Test
    fun `a failing load shows its error`() {
        // The server is stopped before the screen loads, so the error shown contains the loopback
        // address, which is matched as a substring.
        server.stop()
        show()
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("127.0.0.1", substring = true)).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun `deleting several counts the items that went`() {
        // One real note id and one id the test never created, so deleteMany reports one item of
        // two gone and still passes ok as true.
        val ids = listOf(note("a"), 999_999L)
        val vm = show()
        await("a")
        var result: Pair<Boolean, String>? = null
        // The view model is called directly, without the UI, and its callback carries the success
        // flag and the message.
        vm.deleteMany(ids) { ok, msg -> result = ok to msg }
        until { result != null }
        assertEquals(true to "Удалено: 1 из 2", result)
    }
}
