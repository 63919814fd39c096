/*
 * Covers search and contacts through SearchScreen and SearchViewModel against StubServer, with
 * bob, cyd and ann registered and ann signed in. SearchTestApp replaces the Application, so that
 * Hilt-style entry-point lookups from the screen reach the same DataTestComponent the tests use.
 * Each view model is kept in vms, and its scope is cancelled in tearDown. The screen's title picks
 * what it offers: tests that need the phone prompt or the phone-book sync show it as "Контакты".
 * promptDone sets the prompt flag up front, because that store keeps its value between tests.
 */
package com.wellalix.app.ui.search

import com.wellalix.app.data.local.SettingsStoreDrain
import android.Manifest
import android.app.Application
import android.os.Looper
import android.provider.ContactsContract
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.wellalix.app.data.api.BackendUrl
import com.wellalix.app.data.model.UpdateProfileRequest
import com.wellalix.app.di.DataTestComponent
import android.telephony.TelephonyManager
import com.wellalix.app.ui.components.IncomingShareDeps
import dagger.hilt.internal.GeneratedComponent
import dagger.hilt.internal.GeneratedComponentManager
import kotlinx.coroutines.flow.first
import org.robolectric.annotation.Config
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
import org.robolectric.fakes.RoboCursor
import java.time.Duration

/** The entry point the contacts screen asks the Application for (its phone prompt), over the test graph. */
class SearchTestApp : Application(), GeneratedComponentManager<Any> {
    /**
     * Every component request gets Entry. Any entry-point interface the screen asks for must
     * therefore be implemented by Entry.
     */
    override fun generatedComponent(): Any = Entry

    object Entry : GeneratedComponent, IncomingShareDeps {
        /**
         * Set in setUp before any screen is composed. Entry is a single object, so each test
         * points it at its own graph.
         */
        lateinit var graph: DataTestComponent
        override fun authRepository() = graph.authRepository()
        override fun chatRepository() = graph.chatRepository()
        override fun appPreferences() = graph.appPreferences()
    }
}

/** Search and contacts jobs (SE…) through SearchScreen and SearchViewModel, with three users on the replacement server. */
@RunWith(RobolectricTestRunner::class)
@Config(application = SearchTestApp::class)
class SearchTest {
    /**
     * Order -1 makes this rule the outermost. Its cleanup runs after the compose rule and after
     * tearDown.
     */
    @get:Rule(order = -1)
    val drain = SettingsStoreDrain()
    @get:Rule
    val compose = createComposeRule()

    private lateinit var server: StubServer
    private lateinit var graph: DataTestComponent
    private var bob = 0L

    @Before
    fun setUp() {
        server = StubServer.start()
        BackendUrl.base = server.baseUrl
        graph = DataTestComponent.create(RuntimeEnvironment.getApplication())
        SearchTestApp.Entry.graph = graph
        bob = signUp("bob")
        signUp("cyd")
        signUp("ann") // the signed-in user from here on
    }

    private val vms = mutableListOf<ViewModel>()

    /** Stops the view models; [drain] then lets the settings DataStore finish what they left in flight. */
    @After
    fun tearDown() {
        vms.forEach { it.viewModelScope.cancel() }
        server.stop()
    }

    private fun signUp(name: String): Long = runBlocking {
        // The display name is the username with its first letter in upper case, so "bob" becomes
        // "Bob".
        graph.authRepository().register("$name@test.example", "secret1", name.replaceFirstChar { it.uppercase() }, name)
            .getOrThrow().user.id
    }

    private fun signIn(name: String) = runBlocking { graph.authRepository().login("$name@test.example", "secret1").getOrThrow() }

    /**
     * The view model is kept, so tearDown can cancel its scope.
     */
    private fun vm() = SearchViewModel(graph.chatRepository(), graph.authRepository(), graph.tokenStorage(), graph.api()).also { vms += it }

    /** Runs the main looper, moving its clock on (the search waits out a debounce), until [cond] holds. */
    private fun until(cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(20)
        }
    }

    private fun shows(text: String) = compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

    /** The contacts screen's phone prompt: [done] as if it had been answered (the store outlives a test). */
    private fun promptDone(done: Boolean) = runBlocking { graph.appPreferences().setPhoneSyncPromptDone(done) }

    private fun screen(vm: SearchViewModel, title: String = "Поиск", onOpenChat: (Long, String) -> Unit = { _, _ -> },
                       onOpenChatTyped: (Long, String, String) -> Unit = { _, _, _ -> }) {
        compose.setContent {
            QchatTheme { SearchScreen(onOpenChat = onOpenChat, onOpenChatTyped = onOpenChatTyped, title = title, embedded = true, viewModel = vm) }
        }
    }

    private fun type(text: String) {
        // The screen has a single editable field. It is cleared first so the new query replaces
        // the old one rather than adding to it.
        compose.onNode(hasSetTextAction()).performTextClearance()
        compose.onNode(hasSetTextAction()).performTextInput(text)
    }

    @Test
    fun `SE1 finds people by name and messages by their text`() {
        val chat = runBlocking { graph.chatRepository().createChat(userId = bob).getOrThrow().id }
        runBlocking { graph.chatRepository().sendMessage(chat, "sunflower seeds").getOrThrow() }
        screen(vm())
        type("bo")
        until { shows("@bob") }
        // "bo" matches Bob but not Cyd.
        assertTrue(!shows("@cyd"))
        type("sunflower")
        until { shows("sunflower seeds") }
        // Message hits are listed under their own "Сообщения" heading.
        assertTrue(shows("Сообщения"))
    }

    @Test
    fun `a search with no result says nobody was found`() {
        screen(vm())
        type("zzqq")
        until { shows("Никого не найдено") }
    }

    @Test
    fun `SE2 lists the people of recent private chats, not me`() {
        runBlocking { graph.chatRepository().createChat(userId = bob).getOrThrow() }
        val vm = vm()
        until { vm.recent.value.isNotEmpty() }
        // Ann created the chat, yet only its other member is listed, not Ann herself.
        assertEquals(listOf(bob), vm.recent.value.map { it.id })
        screen(vm)
        until { shows("@bob") }
    }

    @Test
    fun `SE3 a tap on a found user opens a private chat with them`() {
        var opened: Pair<Long, String>? = null
        screen(vm(), onOpenChat = { id, title -> opened = id to title })
        type("bob")
        until { shows("@bob") }
        compose.onNodeWithText("@bob").performClick()
        until { opened != null }
        assertEquals("Bob", opened!!.second)
        val chat = runBlocking { graph.api().getChat(opened!!.first) }
        // The tap created or opened a private chat that has Bob as a member.
        assertEquals("private", chat.type)
        assertTrue(chat.members.any { it.id == bob })
    }

    @Test
    fun `SE4 joins a channel found by its slug, then one by its invite link`() {
        signIn("bob")
        // Bob creates one channel with a public slug and one without a slug, which can only be
        // found by its invite link.
        val news = runBlocking { graph.chatRepository().createChannelChat("News", emptyList(), "dailynews", null).getOrThrow() }
        val club = runBlocking { graph.chatRepository().createChannelChat("Club", emptyList(), null, null).getOrThrow() }
        signIn("ann")
        val joined = mutableListOf<Triple<Long, String, String>>()
        screen(vm(), onOpenChatTyped = { id, title, type -> joined += Triple(id, title, type) })
        type("dailynews")
        until { shows("@dailynews") }
        compose.onNodeWithText("Вступить").performClick()
        until { joined.size == 1 }
        assertEquals(Triple(news.id, "News", "channel"), joined[0])
        // Searching for the full invite link finds the channel that has no slug.
        type(club.inviteLink!!)
        until { shows("Club") }
        compose.onNodeWithText("Вступить").performClick()
        until { joined.size == 2 }
        assertEquals(club.id, joined[1].first)
        val mine = runBlocking { graph.api().getChats() }.map { it.id }
        // Both joins must appear in Ann's own chat list on the server.
        assertTrue(mine.containsAll(listOf(news.id, club.id)))
    }

    @Test
    fun `SE5 syncing the phone book lists the people found by their number`() {
        signIn("bob")
        runBlocking { graph.api().updateProfile(UpdateProfileRequest(phone = "+79123456789")) }
        signIn("ann")
        val app = RuntimeEnvironment.getApplication() as Application
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS)
        val book = RoboCursor().apply {
            setColumnNames(listOf(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER))
            // The first number is written in local form. The test expects it to match Bob's
            // +79123456789. The second number matches no user, so exactly one person is found.
            setResults(arrayOf(arrayOf<Any?>("Bobby", "8 (912) 345-67-89"), arrayOf<Any?>("Nobody", "+7 900 000 00 00")))
        }
        shadowOf(app.contentResolver).setCursor(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, book)
        // With the prompt marked as answered, it doesn't cover the sync button.
        promptDone(true)
        screen(vm(), title = "Контакты")
        compose.onNodeWithText("Синхронизировать телефонную книгу").performClick()
        until { shows("В телефоне") && shows("@bob") }
        assertTrue(shows("Найдено в Qchat: 1 · нажмите, чтобы обновить"))
    }

    @Test
    fun `SE6 the contacts screen asks once for my number, takes it from the SIM and saves it, keeping who sees it`() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_NUMBERS)
        // The SIM reports a number in local form. It must be saved on the profile as +79123456789.
        shadowOf(app.getSystemService(TelephonyManager::class.java)).setLine1Number("8 912 345-67-89")
        promptDone(false)
        // The visibility is set beforehand, so the check afterwards shows that saving the number
        // kept it.
        runBlocking { graph.api().updateProfile(UpdateProfileRequest(whoSeesPhone = "contacts")) }
        screen(vm(), title = "Контакты")
        until { shows("Ваш номер телефона, пожалуйста") }
        compose.onNodeWithText("Продолжить").performClick()
        until { !shows("Ваш номер телефона, пожалуйста") }
        val me = runBlocking { graph.api().getMe() }
        assertEquals("+79123456789", me.phone)
        assertEquals("contacts", me.whoSeesPhone)
        // Answering the prompt records it as done, so it won't be asked again.
        assertTrue(runBlocking { graph.appPreferences().phoneSyncPromptDone.first() })
    }

    @Test
    fun `SE7 the contacts tab offers the phone book sync over the recent contacts, until a search starts`() {
        runBlocking { graph.chatRepository().createChat(userId = bob).getOrThrow() }
        val vm = vm()
        promptDone(true)
        screen(vm, title = "Контакты")
        until { shows("@bob") }
        // With no query typed, the sync offer is shown above the recent contacts.
        assertTrue(shows("Синхронизировать телефонную книгу"))
        type("cyd")
        until { shows("@cyd") }
        // Once a search has results, the sync offer goes away.
        assertTrue(!shows("Синхронизировать телефонную книгу"))
    }
}
