/*
 * Drives the moderator screens against StubServer, using callbacks that record their arguments in
 * place of navigation. Before each test, Cat registers, then Bob. Registration leaves the new user
 * signed in, so the chat, its one message "buy spam now" and the "spam" report all come from Bob.
 * Mod registers last and is made a moderator on the server, so the panel's calls run as Mod unless
 * a test signs someone else in. Every screen is shown in Russian, and the tests find buttons and
 * tabs by that text. Some tests then read server.store to check what the UI actually changed.
 */
package com.wellalix.app.ui.moderator

import androidx.compose.runtime.Composable
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.wellalix.app.data.api.ApiErrors
import com.wellalix.app.data.api.BackendUrl
import com.wellalix.app.data.api.QchatApi
import com.wellalix.app.data.local.AppLanguage
import com.wellalix.app.data.model.ReportRequest
import com.wellalix.app.data.model.UserDto
import com.wellalix.app.di.DataTestComponent
import com.wellalix.app.ui.i18n.ProvideL10n
import com.wellalix.app.ui.theme.QchatTheme
import com.wellalix.stubserver.StubServer
import com.wellalix.stubserver.starsBalance
import com.wellalix.stubserver.wallet
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/**
 * The moderator panel's screens (jobs MO1–MO13) against the replacement server: Bob writes to Cat
 * and reports her, then Mod signs in and is made a moderator.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1400dp-h1600dp")
class ModeratorPanelTest {
    @get:Rule
    val compose = createComposeRule()

    private lateinit var server: StubServer
    private lateinit var graph: DataTestComponent
    private lateinit var api: QchatApi
    private lateinit var bob: UserDto
    private lateinit var cat: UserDto
    private var chatId = 0L
    /**
     * Filled by onUserClick on the panel, so a test can check which user a tap opened.
     */
    private val openedUsers = mutableListOf<UserDto>()
    /**
     * Each callback's arguments are stored as one list: four items from the panel (user id, label,
     * chat id, title) and two from a user card (chat id, title).
     */
    private val openedChats = mutableListOf<List<Any>>()

    @Before
    fun setUp() = runBlocking {
        server = StubServer.start()
        BackendUrl.base = server.baseUrl
        graph = DataTestComponent.create(RuntimeEnvironment.getApplication())
        api = graph.api()
        val auth = graph.authRepository()
        cat = auth.register("cat@test.example", "secret1", "Cat", "cat").getOrThrow().user
        bob = auth.register("bob@test.example", "secret1", "Bob", "bob").getOrThrow().user
        chatId = graph.chatRepository().createChat(userId = cat.id).getOrThrow().id
        graph.chatRepository().sendMessage(chatId, "buy spam now").getOrThrow()
        api.report(ReportRequest("user", cat.id, "spam"))
        val mod = auth.register("mod@test.example", "secret1", "Mod", "mod").getOrThrow().user
        server.makeModerator(mod.id)
    }

    @After
    fun tearDown() = server.stop()

    /**
     * The language is fixed to RU, so every text matcher in this class expects the Russian table.
     */
    private fun show(content: @Composable () -> Unit) = compose.setContent { QchatTheme { ProvideL10n(AppLanguage.RU) { content() } } }

    private fun panel() = show {
        ModeratorScreen(api, onBack = {}, onUserClick = { openedUsers += it }, onOpenModChat = { u, l, c, t -> openedChats += listOf(u, l, c, t) })
    }

    /**
     * Waits up to 10 s until at least one node holds the text, either exactly or as a substring.
     * It fails the test on timeout.
     */
    private fun await(text: String, substring: Boolean = false) =
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }

    /**
     * The tab role is matched as well as the text, so a tab title that also appears as text inside
     * a tab's content can't be clicked by mistake.
     */
    private fun tab(title: String) {
        compose.onNode(hasText(title) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab)).performClick()
    }

    private fun userCard(userId: Long, label: String) = show {
        ModeratorUserScreen(api, userId, label, onBack = {}, onChatClick = { c, t -> openedChats += listOf(c, t) })
    }

    @Test
    fun `MO1 opens the panel with the dashboard for a moderator`() {
        panel()
        await("В сети")
        tab("Журнал")
        await("История действий модераторов", substring = true)
    }

    @Test
    fun `a user who isn't a moderator gets the server's refusal instead of the panel`() {
        // Bob signs in, so the next calls go out without moderator rights. The refusal text is
        // produced the same way the screen formats errors, with "Ошибка" as the fallback.
        runBlocking { graph.authRepository().login("bob@test.example", "secret1").getOrThrow() }
        val refusal = runBlocking { ApiErrors.message(runCatching { api.moderatorStats() }.exceptionOrNull()!!, "Ошибка") }
        panel()
        await(refusal)
        // The dashboard's "В сети" label must not appear for a non-moderator.
        assertTrue(compose.onAllNodes(hasText("В сети")).fetchSemanticsNodes().isEmpty())
        tab("Жалобы")
        await("Открытые жалобы: 0")
    }

    @Test
    fun `MO2 opens the day and the versions from the dashboard`() {
        panel()
        await("Сообщений сегодня")
        compose.onNodeWithText("Сообщений сегодня").performClick()
        // Setup sent exactly one message, so the day's detail reads "Сообщений 1 · …".
        await("Сообщений 1 · ", substring = true)
        compose.onNodeWithText("Версии").performClick()
        await("Версии · android")
    }

    @Test
    fun `MO3 lists the users online`() {
        // With presence allowed, connecting with Mod's token makes Mod show up in the online list.
        // The socket is disconnected at the end of the test.
        graph.webSocketClient().apply { presenceAllowed = true }.connect(graph.tokenStorage().peekAccessToken()!!)
        panel()
        tab("Онлайн")
        await("Mod")
        compose.onNodeWithText("Mod").performClick()
        assertEquals("Mod", openedUsers.single().displayName)
        graph.webSocketClient().disconnect()
    }

    @Test
    fun `MO4 closes a report from the queue`() {
        panel()
        tab("Жалобы")
        // Setup filed exactly one report, so the queue starts at 1 and reaches 0 once it is
        // closed.
        await("Открытые жалобы: 1")
        await("spam")
        compose.onNodeWithText("Закрыть").performClick()
        await("Открытые жалобы: 0")
        assertEquals("resolved", server.store.tx { reports.values.single().status })
    }

    @Test
    fun `MO5 finds a user and opens their card`() {
        panel()
        tab("Пользователи")
        compose.onNode(hasText("Поиск: id, @username или имя")).performTextInput("cat")
        await("@cat")
        compose.onNodeWithText("@cat").performClick()
        assertEquals(cat.id, openedUsers.single().id)
    }

    @Test
    fun `MO6 bans a user, the server refuses them, and the ban is cleared from the list`() {
        panel()
        tab("Пользователи")
        await("@cat")
        // Waiting for the unfiltered list first, then for @cat to leave it, makes sure only Bob's
        // row remains. That way the single "Бан" button belongs to Bob.
        compose.onNode(hasText("Поиск: id, @username или имя")).performTextInput("bob")
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("@cat")).fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithText("Бан").performClick()
        compose.onNodeWithText("Применить").performClick()
        compose.waitUntil(10_000) { server.store.tx { sanctions[bob.id] } != null }
        // A login that fails shows the server refusing the banned user. Mod then signs back in, so
        // the panel's next requests go out as a moderator again.
        assertTrue(runBlocking { graph.authRepository().login("bob@test.example", "secret1") }.isFailure)
        runBlocking { graph.authRepository().login("mod@test.example", "secret1").getOrThrow() }
        tab("Санкции")
        await("Bob · Бан")
        compose.onNodeWithText("Снять").performClick()
        await("Активные санкции: 0")
        // Once the sanction is lifted, Bob can sign in again.
        assertTrue(runBlocking { graph.authRepository().login("bob@test.example", "secret1") }.isSuccess)
    }

    @Test
    fun `MO7 shows a user's card and chats, and a chat's messages that can be deleted`() {
        userCard(cat.id, "Cat")
        // Cat's card shows her username and id. It lists the chat with Bob and the message in it.
        await("@cat · id ${cat.id}")
        await("buy spam now")
        compose.onNodeWithText("Bob").performClick()
        // The chat row is labeled with the other member, Bob, and the card passes along the chat
        // id and that label.
        assertEquals(listOf<Any>(chatId, "Bob"), openedChats.single())
    }

    @Test
    fun `MO7 deletes a message from a user's chat`() {
        show { ModeratorChatScreen(api, cat.id, chatId, "Cat", "Bob", onBack = {}) }
        await("buy spam now")
        compose.onNodeWithText("Удалить").performClick()
        // The chat held only the one message from setup, so deleting it leaves the store with no
        // message for this chat.
        compose.waitUntil(10_000) { server.store.tx { messages.values.none { it.chatId == chatId } } }
    }

    @Test
    fun `MO8 finds a message and opens its chat`() {
        panel()
        tab("Сообщения")
        compose.onNode(hasText("Текст сообщения…")).performTextInput("spam")
        compose.onNodeWithText("Найти").performClick()
        await("buy spam now")
        compose.onNodeWithText("buy spam now").performClick()
        // The found message was sent by Bob, so the panel opens the chat with Bob's id and name
        // and the title "Чат".
        assertEquals(listOf<Any>(bob.id, "Bob", chatId, "Чат"), openedChats.single())
    }

    @Test
    fun `MO9 adds to a user's QPay balance`() {
        userCard(cat.id, "Cat")
        await("QPay")
        compose.onNodeWithText("QPay").performClick()
        // The amount is typed with a decimal comma. The server receives 2.5, and the card shows it
        // as "2.50 USDT".
        compose.onNodeWithText("Сумма").performTextReplacement("2,5")
        compose.onNodeWithText("Применить").performClick()
        await("QPay: 2.50 USDT")
        assertEquals(2.5, server.store.tx { wallet(cat.id).usdt }, 0.0)
    }

    @Test
    fun `MO10 adds stars to a user`() {
        userCard(cat.id, "Cat")
        await("★ Stars")
        // The balance is read before the change, so the check holds whatever Cat starts with. For
        // example, 0 before means "★ Баланс: 50" after.
        val before = server.store.tx { starsBalance(cat.id) }
        compose.onNodeWithText("★ Stars").performClick()
        compose.onNodeWithText("Сумма").performTextReplacement("50")
        compose.onNodeWithText("Применить").performClick()
        await("★ Баланс: ${before + 50}")
    }

    @Test
    fun `MO11 grants entertainment`() {
        userCard(cat.id, "Cat")
        await("Открыть развлечения")
        compose.onNodeWithText("Открыть развлечения").performClick()
        // The button's label flips to the closing action once the server has unlocked
        // entertainment for Cat.
        await("Закрыть развлечения")
        assertTrue(server.store.tx { users[cat.id]!!.dto.entertainmentUnlocked })
    }

    @Test
    fun `MO12 sends an announcement to everyone and reads its stats and replies`() {
        panel()
        tab("Рассылка")
        compose.onNode(hasText("Текст красивого объявления…")).performTextInput("Maintenance tonight")
        compose.onNodeWithText("Всем").performClick()
        compose.onNodeWithText("Показать объявление").performClick()
        await("прочитали 0", substring = true)
        // The send result is reported through a toast, not on the screen, so Robolectric's latest
        // toast is read instead.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Отправлено: "))
        compose.onNodeWithText("Комментарии").performClick()
        await("Ответов нет")
    }

    @Test
    fun `MO13 switches a Qubi slot, starts a trial, and both stand in the audit log`() {
        panel()
        tab("Qubi")
        await("voice")
        // The voice slot starts switched off in the store.
        assertFalse(server.store.tx { qubiFeatures["voice"]!! })
        // Relies on the third Switch on the Qubi tab being the voice slot's switch. Another switch
        // added above it would move the index.
        compose.onAllNodes(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Switch))[2].performClick()
        compose.waitUntil(10_000) { server.store.tx { qubiFeatures["voice"]!! } }
        compose.onNodeWithText("Пробный 7 дн.").performClick()
        compose.waitUntil(10_000) { server.store.tx { qubiTrialUntil } != null }
        tab("Журнал")
        // Both actions are written to the audit log under Mod's name, and each must show up in the
        // log tab.
        await("Mod · qubi_trial")
        await("Mod · qubi_feature")
    }
}
