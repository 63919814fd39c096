package com.wellalix.app.ui.clips

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.viewModelScope
import com.wellalix.app.data.api.BackendUrl
import com.wellalix.app.data.local.AppLanguage
import com.wellalix.app.data.local.SettingsStoreDrain
import com.wellalix.app.data.model.InviteClaimRequest
import com.wellalix.app.data.model.TvChannelDto
import com.wellalix.app.di.DataTestComponent
import com.wellalix.app.entertainment.YoutubeLocalStore
import com.wellalix.app.entertainment.YoutubeOpenBus
import com.wellalix.app.ui.i18n.ProvideL10n
import com.wellalix.app.ui.theme.QchatTheme
import com.wellalix.stubserver.StubServer
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * The Clips tab (jobs CL…) through ClipsScreen and ClipsViewModel against the replacement server,
 * which reaches no outside video service: its feeds are empty and say so.
 */
@RunWith(RobolectricTestRunner::class)
class ClipsScreenTest {
    @get:Rule(order = -1)
    val drain = SettingsStoreDrain()
    @get:Rule
    val compose = createComposeRule()

    private lateinit var server: StubServer
    private lateinit var graph: DataTestComponent
    private val vms = mutableListOf<ClipsViewModel>()
    private val app get() = RuntimeEnvironment.getApplication()
    private companion object { const val VIDEO = "dQw4w9WgXcQ" }

    @Before
    fun setUp() {
        server = StubServer.start()
        BackendUrl.base = server.baseUrl
        graph = DataTestComponent.create(app)
        runBlocking { graph.authRepository().register("ann@test.example", "secret1", "Ann", "ann").getOrThrow() }
    }

    @After
    fun tearDown() {
        vms.forEach { it.viewModelScope.cancel() }
        server.stop()
    }

    /** Bob joins with Ann's invite code, which unlocks entertainment for Ann; Ann is signed in again. */
    private fun unlock() = runBlocking {
        val code = graph.api().getInviteStatus().inviteCode
        graph.authRepository().register("bob@test.example", "secret1", "Bob", "bob").getOrThrow()
        graph.api().claimInvite(InviteClaimRequest(code))
        graph.authRepository().login("ann@test.example", "secret1").getOrThrow()
    }

    /** Each call of the screen's tab-bar callback: true while the player covers the tab. */
    private val immersive = mutableListOf<Boolean>()

    private fun show(): ClipsViewModel {
        val vm = ClipsViewModel(graph.api(), graph.appPreferences(), graph.tokenStorage(), app).also { vms += it }
        compose.setContent { QchatTheme { ProvideL10n(AppLanguage.RU) { ClipsScreen({ immersive += it }, viewModel = vm) } } }
        return vm
    }

    private fun await(text: String, substring: Boolean = false) =
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(text, substring = substring)).fetchSemanticsNodes().isNotEmpty() }

    private fun until(cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(20)
        }
    }

    @Test
    fun `CL1 loads the sections catalog and switches sections`() {
        unlock()
        val vm = show()
        until { vm.state.value.catalog != null && vm.state.value.tvCatalog != null }
        assertNotNull(app.getSharedPreferences("qchat_tv_cache_v2", Context.MODE_PRIVATE).getString("tv_catalog_json", null))
        compose.onNodeWithText("Фильмы").performClick()
        until { vm.state.value.section == "films" }
    }

    @Test
    fun `CL2 the TV section loads the country's channels`() {
        unlock()
        show()
        await("Видео")
        compose.onNodeWithText("ТВ").performClick()
        // The replacement server holds no channels for the country: the feed says so.
        await("Нет каналов в этой стране")
    }

    @Test
    fun `CL4 the YouTube hub loads the chosen mode`() {
        unlock()
        show()
        await("Ничего не найдено")
        compose.onNodeWithText("Live").performClick()
        await("Сейчас нет прямых эфиров")
    }

    @Test
    fun `CL3 watches a clip opened by id (CL8) and closes the player`() {
        unlock()
        val vm = show()
        await("Ничего не найдено")
        compose.runOnIdle { vm.openYoutubeById(VIDEO) }
        compose.waitUntil(10_000) { compose.onAllNodes(hasContentDescription("Закрыть")).fetchSemanticsNodes().isNotEmpty() }
        assertEquals(listOf(true), immersive)
        assertFalse(vm.state.value.muted)
        compose.onNodeWithContentDescription("Звук").performClick()
        until { vm.state.value.muted }
        compose.onNodeWithContentDescription("Закрыть").performClick()
        until { !vm.state.value.playerOpen }
        compose.waitUntil(10_000) { immersive == listOf(true, false) }
    }

    @Test
    fun `CL8 a video id handed over the bus opens the player and outlasts the first feed load`() {
        unlock()
        YoutubeOpenBus.offer(VIDEO)
        val vm = show()
        // The gate check loads the catalog and then the YouTube feed, which the server finds empty.
        until { vm.state.value.catalog != null && !vm.state.value.loadingFeed }
        await("Нравится")
        assertEquals("yt_$VIDEO", vm.state.value.activeClipId)
        assertEquals(VIDEO, vm.state.value.items.single().videoId)
    }

    /** Opens a video by id in the player and picks [row] in the player's "more" sheet. */
    private fun playerMore(row: String): ClipsViewModel {
        val vm = player()
        compose.waitUntil(10_000) { compose.onAllNodes(hasContentDescription("Ещё")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("Ещё").performClick()
        await(row)
        compose.onAllNodes(hasText(row))[0].performClick()
        return vm
    }

    @Test
    fun `CL5 the rail opens the video's comments`() {
        player()
        compose.onNodeWithText("Комменты").performClick()
        // The replacement server reaches no video service: the comments say they could not load.
        await("Не удалось загрузить комментарии")
    }

    /** Opens a video by id in the player and waits for its side rail. */
    private fun player(): ClipsViewModel {
        unlock()
        val vm = show()
        await("Ничего не найдено")
        compose.runOnIdle { vm.openYoutubeById(VIDEO) }
        await("Нравится")
        return vm
    }

    @Test
    fun `CL6 asks for related videos from the rail`() {
        player()
        compose.onNodeWithText("Ремикс").performClick()
        // The replacement server finds no related videos: the player says so.
        await("Похожих не найдено")
    }

    @Test
    fun `CL7 likes a video from the rail`() {
        player()
        compose.onNodeWithText("Нравится").performClick()
        await("В избранное")
        assertTrue(YoutubeLocalStore.isLiked(app, VIDEO))
    }

    @Test
    fun `CL9 shares a clip's link from the rail`() {
        player()
        compose.onNodeWithText("Поделиться").performClick()
        val chooser = shadowOf(app).nextStartedActivity
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.contains("https://clips.example/app/yt.html?v=$VIDEO"))
    }

    @Test
    fun `CL10 a clip the server cannot prepare for my story offers a retry`() {
        playerMore("В мой статус")
        await("Не удалось подготовить клип")
        await("Повторить")
    }

    @Test
    fun `CL11 picks a TV channel group and another country`() {
        server.store.tx {
            tvChannels["ru"] = mutableListOf(TvChannelDto("ru1", "Новости один", streamUrl = "http://127.0.0.1/ru1.m3u8", group = "news"),
                TvChannelDto("ru2", "Матч два", streamUrl = "http://127.0.0.1/ru2.m3u8", group = "sports"))
            tvChannels["de"] = mutableListOf(TvChannelDto("de1", "Welle drei", streamUrl = "http://127.0.0.1/de1.m3u8", group = "news"))
        }
        unlock()
        show()
        await("Видео")
        compose.onNodeWithText("ТВ").performClick()
        await("Новости один")
        compose.onNodeWithText("Спорт").performClick()
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Новости один")).fetchSemanticsNodes().isEmpty() }
        await("Матч два")
        compose.onNodeWithText("DE").performClick()
        await("Welle drei")
    }

    @Test
    fun `CL14 links the music service by device code and unlinks it`() {
        unlock()
        show()
        await("Видео")
        compose.onNodeWithText("Музыка").performClick()
        await("Подключить Яндекс.Музыку")
        compose.onNodeWithText("Подключить Яндекс.Музыку").performClick()
        // The service's device page opens; the server's stand-in confirms the code at the first poll.
        await("Яндекс.Музыка · Ann")
        assertEquals("https://ya.ru/device", shadowOf(app).nextStartedActivity.dataString)
        // Linked, the chart comes from the service itself, which the server can't reach.
        await("Yandex Music is not reachable from this server")
        compose.onNodeWithText("Выйти").performClick()
        await("Подключить Яндекс.Музыку")
        assertTrue(server.store.tx { ymLinks.isEmpty() })
    }

    @Test
    fun `CL15 a locked tab shows the invite gate and copies the link`() {
        val vm = show()
        await("Пока 0 из ", substring = true)
        compose.onNodeWithText("Скопировать ссылку").performClick()
        await("Ссылка скопирована")
        val clipboard = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals(vm.state.value.inviteLink, clipboard.primaryClip!!.getItemAt(0).text.toString())
    }
}
