package com.wellalix.app.ui.clips

import android.os.Looper
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.filterToOne
import androidx.compose.ui.test.onChildren
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.viewModelScope
import com.wellalix.app.data.api.BackendUrl
import com.wellalix.app.data.local.AppLanguage
import com.wellalix.app.data.local.SettingsStoreDrain
import com.wellalix.app.data.model.CreateChatRequest
import com.wellalix.app.data.model.InviteClaimRequest
import com.wellalix.app.di.DataTestComponent
import com.wellalix.app.entertainment.EntertainmentMediaService
import com.wellalix.app.stubs.device.EqualizerStandIn
import com.wellalix.app.ui.i18n.ProvideL10n
import com.wellalix.app.ui.theme.QchatTheme
import com.wellalix.stubserver.StubServer
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File
import java.time.Duration

/**
 * The Clips tab's radio and films sections (CL12, CL13), the mini bar of background playback and
 * the share sheet (CL9), through ClipsScreen against the replacement server.
 */
@RunWith(RobolectricTestRunner::class)
class EntertainmentPanelsTest {
    @get:Rule(order = -1)
    val drain = SettingsStoreDrain()
    @get:Rule
    val compose = createComposeRule()

    private lateinit var server: StubServer
    private lateinit var graph: DataTestComponent
    private val vms = mutableListOf<ClipsViewModel>()
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        server = StubServer.start()
        BackendUrl.base = server.baseUrl
        graph = DataTestComponent.create(app)
        runBlocking {
            graph.authRepository().register("ann@test.example", "secret1", "Ann", "ann").getOrThrow()
            // Bob joins with Ann's invite, which unlocks entertainment for her; Ann signs in again.
            val code = graph.api().getInviteStatus().inviteCode
            graph.authRepository().register("bob@test.example", "secret1", "Bob", "bob").getOrThrow()
            graph.api().claimInvite(InviteClaimRequest(code))
            graph.authRepository().login("ann@test.example", "secret1").getOrThrow()
        }
    }

    @After
    fun tearDown() {
        compose.runOnIdle { EntertainmentMediaService.stop(app) }
        vms.forEach { it.viewModelScope.cancel() }
        server.stop()
    }

    /** The radio catalogue file the server serves: Russia (the default) with two stations, Germany with one. */
    private fun radioCatalogue() {
        val base = server.baseUrl
        File(server.store.dataDir, "app/data").apply { mkdirs() }.resolve("radio-catalog.json").writeText(
            """{"defaultCountry":"ru","countries":[{"id":"de","title":"Германия"},{"id":"ru","title":"Россия"}],
               "stations":{"ru":[{"id":"ru1","title":"Волна один","streamUrl":"$base/radio/ru1","tags":["поп"]},
                                 {"id":"ru2","title":"Волна два","streamUrl":"$base/radio/ru2"}],
                           "de":[{"id":"de1","title":"Welle drei","streamUrl":"$base/radio/de1"}]}}""",
        )
    }

    /** ClipsScreen with the section [label] picked. */
    private fun section(label: String) {
        val vm = ClipsViewModel(graph.api(), graph.appPreferences(), graph.tokenStorage(), app).also { vms += it }
        compose.setContent { QchatTheme { ProvideL10n(AppLanguage.RU) { ClipsScreen(viewModel = vm) } } }
        await("Видео")
        compose.onNodeWithText(label).performClick()
    }

    private fun await(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    private fun until(cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(20)
        }
    }

    private fun stationRow(title: String) = compose.onNode(hasText(title) and hasClickAction())

    @Test
    @Config(shadows = [EqualizerStandIn::class])
    fun `CL12 plays a station with its country's queue, the mini bar applies a preset, a second tap stops`() {
        radioCatalogue()
        section("Радио")
        await("Волна два")
        assertTrue(compose.onAllNodes(hasText("Welle drei")).fetchSemanticsNodes().isEmpty())

        stationRow("Волна один").performClick()
        until { EntertainmentMediaService.exoPlayerOrNull() != null }
        val player = EntertainmentMediaService.exoPlayerOrNull()!!
        compose.runOnIdle {
            assertEquals(listOf("ru1", "ru2"), (0 until player.mediaItemCount).map { player.getMediaItemAt(it).mediaId })
            assertEquals("${server.baseUrl}/radio/ru1", player.currentMediaItem!!.localConfiguration!!.uri.toString())
        }
        // The mini bar shows what plays; its equaliser applies a preset on the player's audio session.
        compose.waitUntil(10_000) { compose.onAllNodes(hasContentDescription("Эквалайзер")).fetchSemanticsNodes().isNotEmpty() }
        assertEquals(2, compose.onAllNodes(hasText("Волна один")).fetchSemanticsNodes().size)
        compose.onNodeWithContentDescription("Эквалайзер").performClick()
        compose.onNodeWithText("Рок").performClick()
        compose.runOnIdle {
            val eq = EqualizerStandIn.made.last()
            assertEquals(player.audioSessionId, eq.session)
            assertEquals("Rock", eq.preset)
        }

        // The equaliser folds away, and a second tap on the playing station stops it.
        compose.onNodeWithContentDescription("Эквалайзер").performClick()
        stationRow("Волна один").performClick()
        compose.runOnIdle { assertNull(EntertainmentMediaService.exoPlayerOrNull()) }
        compose.waitUntil(10_000) { compose.onAllNodes(hasContentDescription("Эквалайзер")).fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun `CL12 without a catalogue file the radio says it has no stations`() {
        section("Радио")
        await("Нет радиостанций")
    }

    @Test
    fun `CL13 lists the server's films by type, opens a series with its seasons and marks it a favourite`() {
        server.store.tx {
            films.items += FilmItemDto(id = "tt0000001", type = "movie", title = "Первый фильм", year = "2020")
            films.items += FilmItemDto(
                id = "tt0000002", type = "series", title = "Второй сериал",
                videos = listOf(FilmVideoDto(season = 2, episode = 1, title = "Возвращение"), FilmVideoDto(season = 1, episode = 1, title = "Пилот")),
            )
        }
        section("Фильмы")
        await("Первый фильм")
        compose.onNodeWithText("Сериалы").performClick()
        await("Второй сериал")
        compose.onNodeWithText("Второй сериал").performClick()
        // The catalogue carries no episodes: the seasons come from the film's metadata, the first one picked.
        await("Сезон 2")
        await("1. Пилот")
        compose.onNodeWithText("☆ В избранное").performClick()
        await("★ В избранном")
    }

    @Test
    fun `CL9 a station shared from its row reaches the picked chat's other member`() {
        radioCatalogue()
        val bob = runBlocking { graph.api().searchUsers("bob").first { it.username == "bob" } }
        val chat = runBlocking { graph.api().createChat(CreateChatRequest(userId = bob.id)) }
        section("Радио")
        await("Волна один")
        stationRow("Волна один").onChildren().filterToOne(hasClickAction()).performClick()
        await("Bob")
        compose.onNodeWithText("Bob").performClick()
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Bob")).fetchSemanticsNodes().isEmpty() }
        assertBobGot(chat.id, "📻 Волна один\nhttps://share.example/app/#/clips?section=radio&station=ru1")
    }

    @Test
    fun `CL9 a film shared with a user found by search opens our chat with him`() {
        server.store.tx { films.items += FilmItemDto(id = "tt0000001", type = "movie", title = "Первый фильм") }
        section("Фильмы")
        await("Первый фильм")
        compose.onNodeWithText("Первый фильм").performClick()
        compose.onNodeWithText("Поделиться").performClick()
        await("Чат или пользователь")
        compose.onNode(hasText("Чат или пользователь")).performTextInput("bob")
        await("@bob")
        compose.onNodeWithText("@bob", useUnmergedTree = false).performClick()
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("@bob")).fetchSemanticsNodes().isEmpty() }
        val chat = runBlocking { graph.api().getChats().single() }
        assertBobGot(chat.id, "🎬 Первый фильм\nhttps://share.example/app/#/clips?section=films&type=movie&id=tt0000001")
    }

    /** Bob, signed in, finds [text] in the chat [chatId] from Ann. */
    private fun assertBobGot(chatId: Long, text: String) = runBlocking {
        graph.authRepository().login("bob@test.example", "secret1").getOrThrow()
        assertEquals(listOf(text), graph.api().getMessages(chatId).map { it.body })
    }
}
