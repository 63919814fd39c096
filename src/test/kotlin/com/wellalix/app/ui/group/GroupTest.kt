/*
 * Tests group and channel work through CreateGroupScreen and directly through GroupInfoViewModel,
 * with Bob, Cyd and Ann registered on a fresh StubServer for each test. Most tests call a view
 * model method, poll with until, which pumps the main looper, and then check the model's state
 * flows or read the chat back from the server. infoVm and createVm record every model they build
 * so tearDown can cancel its scope. The session lives in the shared graph, so signIn switches the
 * acting user for every later API call and view model.
 */
package com.wellalix.app.ui.group

import com.wellalix.app.data.local.SettingsStoreDrain
import android.os.Looper
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.wellalix.app.data.api.BackendUrl
import com.wellalix.app.data.model.ChatDto
import com.wellalix.app.di.DataTestComponent
import com.wellalix.app.ui.theme.QchatTheme
import com.wellalix.stubserver.StubServer
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

/** Group, channel and info jobs (GR…) through CreateGroupScreen and the view models, with three users on the replacement server. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class GroupTest {
    /**
     * Order -1 puts the drain rule outside the compose rule, so its teardown runs last.
     */
    @get:Rule(order = -1)
    val drain = SettingsStoreDrain()
    @get:Rule
    val compose = createComposeRule()

    private lateinit var server: StubServer
    private lateinit var graph: DataTestComponent
    /**
     * User ids filled in by setUp; they stay 0 only until then.
     */
    private var bob = 0L
    private var cyd = 0L
    private var ann = 0L

    @Before
    fun setUp() {
        // A new server per test, with BackendUrl pointed at it before the graph is built.
        server = StubServer.start()
        BackendUrl.base = server.baseUrl
        graph = DataTestComponent.create(RuntimeEnvironment.getApplication())
        bob = signUp("bob")
        cyd = signUp("cyd")
        ann = signUp("ann") // the signed-in user from here on
    }

    /**
     * Filled by infoVm and createVm; tearDown cancels each model's scope so none keeps working
     * into the next test.
     */
    private val vms = mutableListOf<ViewModel>()

    /** Stops the view models; [drain] then lets the settings DataStore finish what they left in flight. */
    @After
    fun tearDown() {
        vms.forEach { it.viewModelScope.cancel() }
        // The scopes are cancelled first, so no model is still calling the server when it stops.
        server.stop()
    }

    /**
     * getOrThrow fails the setup if registration errs; the display name is the login capitalised,
     * so "cyd" gives "Cyd".
     */
    private fun signUp(name: String): Long = runBlocking {
        graph.authRepository().register("$name@test.example", "secret1", name.replaceFirstChar { it.uppercase() }, name)
            .getOrThrow().user.id
    }

    /**
     * Replaces the graph's session, so later calls act as the named user.
     */
    private fun signIn(name: String) = runBlocking { graph.authRepository().login("$name@test.example", "secret1").getOrThrow() }

    private val repo get() = graph.chatRepository()
    /**
     * Each call builds a new model over the same graph and registers it for tearDown.
     */
    private fun infoVm() = GroupInfoViewModel(graph.chatRepository(), graph.authRepository(), graph.tokenStorage(), graph.webSocketClient(), graph.api()).also { vms += it }
    private fun createVm() = CreateGroupViewModel(graph.chatRepository(), graph.tokenStorage()).also { vms += it }
    private fun chat(id: Long): ChatDto = runBlocking { graph.api().getChat(id) }
    /**
     * The default is evaluated at call time, after setUp has filled in the ids; team(bob) gives a
     * group of just Ann and Bob.
     */
    private fun team(vararg members: Long = longArrayOf(bob, cyd)) = runBlocking { repo.createGroupChat("Team", members.toList()).getOrThrow().id }
    /**
     * A channel with no members besides its creator; the slug is optional.
     */
    private fun channel(slug: String? = null) = runBlocking { repo.createChannelChat("News", emptyList(), slug, null).getOrThrow() }

    /** Runs the main looper, moving its clock on (searches wait out a debounce), until [cond] holds. */
    private fun until(cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            // Moving the looper's clock 50 ms a round lets debounced searches and other delayed
            // main-thread work fire.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            // The real sleep gives the server and background threads time between rounds.
            Thread.sleep(20)
        }
    }

    /**
     * Matching all nodes means no match gives false instead of failing an assertion.
     */
    private fun shows(text: String) = compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

    private fun createScreen(mode: String, onCreated: (Long, String, String) -> Unit) {
        val vm = createVm()
        // The screen gets the recorded model, so tearDown can cancel it.
        compose.setContent { QchatTheme { CreateGroupScreen(mode = mode, onCreated = onCreated, onBack = {}, viewModel = vm) } }
    }

    @Test
    fun `GR1 creates a group with contacts picked on the screen`() {
        // Private chats with Bob and Cyd make them contacts of Ann, which the picker lists.
        runBlocking { repo.createChat(userId = bob).getOrThrow(); repo.createChat(userId = cyd).getOrThrow() }
        var created: Triple<Long, String, String>? = null
        createScreen("group") { id, title, type -> created = Triple(id, title, type) }
        compose.onNodeWithText("Название группы").performTextInput("Team")
        until { shows("Bob") && shows("Cyd") }
        compose.onNodeWithText("Bob").performClick()
        compose.onNodeWithText("Cyd").performClick()
        compose.onNodeWithContentDescription("Готово").performClick()
        until { created != null }
        assertEquals("Team" to "group", created!!.second to created!!.third)
        // The creator joins too, so the members are Ann, Bob and Cyd.
        assertEquals(setOf(ann, bob, cyd), chat(created!!.first).members.map { it.id }.toSet())
    }

    @Test
    fun `GR2 creates a channel with its title, link and description`() {
        var created: Triple<Long, String, String>? = null
        createScreen("channel") { id, title, type -> created = Triple(id, title, type) }
        compose.onNodeWithText("Название канала").performTextInput("News")
        compose.onNodeWithText("Описание (необязательно)").performTextInput("Daily")
        // The slug is typed without "@" and is read back as "dailynews".
        compose.onNodeWithText("@username (необязательно)").performTextInput("dailynews")
        compose.onNodeWithContentDescription("Готово").performClick()
        until { created != null }
        val ch = chat(created!!.first)
        assertEquals(listOf("channel", "dailynews", "Daily"), listOf(ch.type, ch.slug, ch.description))
    }

    @Test
    fun `a channel link already taken is refused and nothing is created`() {
        channel("dailynews")
        var created = false
        createScreen("channel") { _, _, _ -> created = true }
        compose.onNodeWithText("Название канала").performTextInput("Other")
        compose.onNodeWithText("@username (необязательно)").performTextInput("dailynews")
        compose.onNodeWithContentDescription("Готово").performClick()
        // The server's refusal is shown on screen, and onCreated is never called.
        until { shows("Link already taken") }
        assertFalse(created)
        // Only the channel made before the screen opened exists.
        assertEquals(1, runBlocking { graph.api().getChats() }.count { it.type == "channel" })
    }

    @Test
    fun `GR3 loads the info of a group and of a user's private chat`() {
        val group = team()
        val vm = infoVm()
        vm.load(group)
        // Three members: Ann as creator, plus Bob and Cyd.
        until { vm.chat.value?.members?.size == 3 }
        assertEquals("Team", vm.chat.value!!.title)
        // me holds the signed-in user's id.
        assertEquals(ann, vm.me.value)
        val private = runBlocking { repo.createChat(userId = bob).getOrThrow().id }
        val peerVm = infoVm()
        peerVm.load(private)
        // A private chat takes the peer's display name as its title.
        until { peerVm.chat.value?.title == "Bob" }
    }

    @Test
    fun `GR4 shared media lists photos and links, not plain text`() {
        val group = team()
        // One message with a link and one plain message.
        runBlocking { repo.sendMessage(group, "see https://example.org/a").getOrThrow(); repo.sendMessage(group, "plain").getOrThrow() }
        val vm = infoVm()
        vm.loadSharedMedia(group)
        until { !vm.sharedMediaLoading.value && vm.sharedMedia.value.isNotEmpty() }
        // Only the message carrying a link counts as shared media.
        assertEquals(listOf("see https://example.org/a"), vm.sharedMedia.value.map { it.body })
    }

    @Test
    fun `GR5 adds a found user to the group`() {
        val group = team(bob)
        val vm = infoVm()
        // The second argument lists ids to leave out, so Ann and Bob, already in the group, never
        // appear in the results.
        vm.searchUsers("cyd", setOf(ann, bob))
        until { vm.searchResults.value.isNotEmpty() }
        assertEquals(listOf(cyd), vm.searchResults.value.map { it.id })
        // addMembers updates vm.chat as well as the server, as both checks show.
        vm.addMembers(group, listOf(cyd))
        until { vm.chat.value?.members?.any { it.id == cyd } == true }
        assertTrue(chat(group).members.any { it.id == cyd })
    }

    @Test
    fun `GR6 the owner removes a member`() {
        val group = team()
        val vm = infoVm()
        // Ann created the group, so the server accepts her removal of Bob.
        vm.kick(group, bob)
        until { chat(group).members.none { it.id == bob } }
    }

    @Test
    fun `a member who is not an admin cannot remove anyone`() {
        val group = team()
        signIn("bob")
        val vm = infoVm()
        vm.kick(group, cyd)
        // The refusal comes back through msg, and Cyd stays a member.
        until { vm.msg.value != null }
        assertTrue(chat(group).members.any { it.id == cyd })
    }

    @Test
    fun `GR7 makes a member an admin and back`() {
        val group = team()
        val vm = infoVm()
        vm.setRole(group, bob, "admin")
        until { chat(group).members.first { it.id == bob }.role == "admin" }
        vm.setRole(group, bob, "member")
        until { chat(group).members.first { it.id == bob }.role == "member" }
    }

    @Test
    fun `GR8 renames the group, sets and removes its photo`() {
        val group = team()
        val vm = infoVm()
        vm.rename(group, "Crew")
        until { vm.chat.value?.title == "Crew" }
        val photo = MultipartBody.Part.createFormData("file", "a.png", byteArrayOf(1, 2, 3).toRequestBody("image/png".toMediaType()))
        // The upload sets avatarUrl on the server, and removeAvatar clears it again.
        vm.uploadAvatar(group, photo)
        until { chat(group).avatarUrl != null }
        vm.removeAvatar(group)
        until { chat(group).avatarUrl == null }
        assertEquals("Crew", chat(group).title)
    }

    @Test
    fun `GR9 sets a channel's link and description`() {
        val ch = channel()
        val vm = infoVm()
        // The padded input ends up as "fresh" on the chat.
        vm.setChannelSlug(ch.id, " fresh ")
        vm.setChannelDescription(ch.id, "About us")
        // A single poll waits for both changes, whatever order they land in.
        until { chat(ch.id).let { it.slug == "fresh" && it.description == "About us" } }
    }

    @Test
    fun `GR10 a new invite link replaces the old one`() {
        val ch = channel()
        val vm = infoVm()
        var link: String? = null
        // The callback receives the updated chat, whose inviteLink is the new one.
        vm.rotateInvite(ch.id) { link = it.inviteLink }
        until { link != null }
        assertNotEquals(ch.inviteLink, link)
        signIn("bob")
        // The token is the last path segment of a link; after rotation the old token no longer
        // resolves, while the new one leads to the same channel.
        assertTrue(runBlocking { repo.getChannelByInviteToken(ch.inviteLink!!.substringAfterLast('/')) }.isFailure)
        assertEquals(ch.id, runBlocking { repo.getChannelByInviteToken(link!!.substringAfterLast('/')).getOrThrow() }.id)
    }

    @Test
    fun `GR11 mutes the chat for an hour and unmutes it`() {
        val group = team()
        val vm = infoVm()
        // 60 gives the hour in the test name; null unmutes.
        vm.mute(group, 60)
        until { chat(group).mutedUntil != null }
        vm.mute(group, null)
        until { chat(group).mutedUntil == null }
    }

    @Test
    fun `GR12 pins the chat to the top of the list`() {
        val group = team()
        val vm = infoVm()
        vm.togglePin(group)
        // pinned turns true in the model, and the server's isPinned matches.
        until { vm.pinned.value }
        assertTrue(chat(group).isPinned)
    }

    @Test
    fun `GR13 sets a chat wallpaper colour and resets it`() {
        val group = team()
        val vm = infoVm()
        // 0xFF1A237E is a Long literal above Int.MAX_VALUE; toInt keeps its low 32 bits, a
        // negative Int with the same ARGB bits.
        vm.setChatWallpaper(group, 1, 0xFF1A237E.toInt())
        until { vm.msg.value == "Обои чата обновлены" }
        val prefs = graph.appPreferences()
        assertEquals(0xFF1A237E.toInt(), runBlocking { prefs.chatWallpapers.first() }[group]!!.colorArgb)
        vm.clearChatWallpaper(group)
        // After clearing, the entry is gone or no longer overrides the default.
        until { runBlocking { prefs.chatWallpapers.first() }[group]?.isOverriding() != true }
    }

    @Test
    fun `GR14 clears the history for me only`() {
        val group = team()
        runBlocking { repo.sendMessage(group, "hello").getOrThrow() }
        val vm = infoVm()
        // clearHistory removes the messages only for Ann, so Bob still reads "hello".
        vm.clearHistory(group)
        until { runBlocking { graph.api().getMessages(group) }.isEmpty() }
        signIn("bob")
        assertEquals(listOf("hello"), runBlocking { graph.api().getMessages(group) }.map { it.body })
    }

    @Test
    fun `GR15 leaves the group`() {
        val group = team()
        var left = false
        infoVm().leave(group) { left = true }
        until { left }
        assertTrue(runBlocking { graph.api().getChats() }.none { it.id == group })
    }

    @Test
    fun `GR16 the owner deletes the group for everyone`() {
        val group = team()
        var done = false
        // Deletion applies to every member, which is checked as Bob.
        infoVm().deleteGroup(group) { done = true }
        until { done }
        signIn("bob")
        assertTrue(runBlocking { graph.api().getChats() }.none { it.id == group })
    }

    @Test
    fun `GR17 blocks and unblocks the user of a private chat`() {
        val private = runBlocking { repo.createChat(userId = bob).getOrThrow().id }
        val vm = infoVm()
        val jobs = vm.viewModelScope.coroutineContext[Job]!!
        val running = jobs.children.toSet()
        vm.load(private)
        // The load ends with the peer's block state; a toggle made before it would be undone by it.
        until { vm.chat.value?.title == "Bob" && jobs.children.none { it.isActive && it !in running } }
        // Both toggles run after the load has finished, so its block state cannot overwrite them.
        vm.toggleBlock(bob)
        until { vm.peerBlocked.value }
        assertEquals(listOf(bob), runBlocking { graph.api().getBlockedUsers() }.map { it.id })
        vm.toggleBlock(bob)
        until { !vm.peerBlocked.value }
        assertTrue(runBlocking { graph.api().getBlockedUsers() }.isEmpty())
    }

    @Test
    fun `GR18 starts a secret chat with the user`() {
        var opened: Pair<Long, String>? = null
        // The callback receives the new chat's id and title.
        infoVm().startSecretChat(bob) { id, title -> opened = id to title }
        until { opened != null }
        assertEquals("Bob", opened!!.second)
        assertTrue(chat(opened!!.first).isSecret)
    }

    @Test
    fun `GR19 exports the chat as text`() {
        val group = team()
        runBlocking { repo.sendMessage(group, "hello").getOrThrow() }
        // exportChatText is a suspend call and may return null.
        val text = runBlocking { infoVm().exportChatText(group) }
        assertNotNull(text)
        // The text opens with a header naming the chat, then lists each message as sender and
        // body.
        assertTrue(text!!.startsWith("Экспорт: Team"))
        assertTrue(text.contains("Ann: hello"))
    }
}
