/*
 * Runs the Clips tab under Robolectric with an activity-backed compose rule, against a fresh
 * StubServer per test whose store each test fills before the screen asks for it. setUp registers
 * only Ann. unlock() then brings in Bob through her invite code and signs Ann in again; tests that
 * skip it meet the invite gate, as CL15 does. show() builds a ClipsViewModel, renders ClipsScreen
 * in Russian and records the tab-bar callback in immersive. player() and playerMore() build on
 * show() to reach an open player and its "more" sheet. Playback runs in EntertainmentMediaService,
 * whose player is inspected inside runOnIdle and which tearDown stops before it cancels the view
 * models and stops the server.
 */
package com.wellalix.app.ui.clips

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.activity.ComponentActivity
import android.content.pm.ActivityInfo
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.viewModelScope
import com.wellalix.app.data.api.BackendUrl
import com.wellalix.app.data.local.AppLanguage
import com.wellalix.app.data.local.SettingsStoreDrain
import com.wellalix.app.data.model.InviteClaimRequest
import com.wellalix.app.data.model.TvChannelDto
import com.wellalix.app.data.ym.YmPlayUrlResolver
import com.wellalix.app.di.DataTestComponent
import com.wellalix.app.entertainment.YoutubeLocalStore
import com.wellalix.app.entertainment.YoutubeOpenBus
import com.wellalix.app.ui.i18n.ProvideL10n
import com.wellalix.app.ui.theme.QchatTheme
import com.wellalix.stubserver.StubServer
import com.wellalix.stubserver.YmTrack
import com.wellalix.stubserver.YtComment
import com.wellalix.stubserver.YtVideo
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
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
import java.io.File
import java.util.concurrent.CountDownLatch
import kotlin.concurrent.thread
import java.time.Duration
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.filterToOne
import androidx.compose.ui.test.onChildren
import androidx.compose.ui.test.performTextInput
import com.wellalix.app.data.model.CreateChatRequest
import com.wellalix.app.entertainment.EntertainmentMediaService
import com.wellalix.app.stubs.device.EqualizerStandIn
import org.junit.Assert.assertNull
import org.robolectric.annotation.Config

/**
 * The Clips tab (jobs CL…) through ClipsScreen and ClipsViewModel against the replacement server,
 * whose store the tests fill with the outside services' videos, comments, channels, tracks and films;
 * the radio and films sections, the mini bar of background playback and the share sheet (CL9, CL12, CL13).
 */
@RunWith(RobolectricTestRunner::class)
class ClipsScreenTest {
    @get:Rule(order = -1)
    val drain = SettingsStoreDrain()
    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()

    private lateinit var server: StubServer
    private lateinit var graph: DataTestComponent
    /**
     * Each view model shown, cancelled in tearDown.
     */
    private val vms = mutableListOf<ClipsViewModel>()
    private val app get() = RuntimeEnvironment.getApplication()
    private companion object { const val VIDEO = "dQw4w9WgXcQ" }
    /**
     * The server's data folder, readable only after setUp has started the server.
     */
    private val files get() = server.store.dataDir

    /** A file of [size] bytes in the server's data folder. */
    private fun file(name: String, size: Int = 16) = File(files, name).apply { parentFile!!.mkdirs(); writeBytes(ByteArray(size) { (it % 251).toByte() }) }

    @Before
    fun setUp() {
        server = StubServer.start()
        BackendUrl.base = server.baseUrl
        graph = DataTestComponent.create(app)
        // Ann is the only user until unlock() adds Bob.
        runBlocking { graph.authRepository().register("ann@test.example", "secret1", "Ann", "ann").getOrThrow() }
    }

    @After
    fun tearDown() {
        // The media service is stopped on the UI thread, so a player a test left running is
        // released before the next test.
        compose.runOnIdle { EntertainmentMediaService.stop(app) }
        vms.forEach { it.viewModelScope.cancel() }
        server.stop()
    }

    /** Bob joins with Ann's invite code, which unlocks entertainment for Ann; Ann is signed in again. */
    private fun unlock() = runBlocking {
        // Ann's invite code, read while she is still signed in.
        val code = graph.api().getInviteStatus().inviteCode
        // Registering Bob signs him in, so the claim below is made as Bob.
        graph.authRepository().register("bob@test.example", "secret1", "Bob", "bob").getOrThrow()
        graph.api().claimInvite(InviteClaimRequest(code))
        graph.authRepository().login("ann@test.example", "secret1").getOrThrow()
    }

    /** Each call of the screen's tab-bar callback: true while the player covers the tab. */
    private val immersive = mutableListOf<Boolean>()

    private fun show(): ClipsViewModel {
        // Built by hand from the graph's api, preferences and token storage.
        val vm = ClipsViewModel(graph.api(), graph.appPreferences(), graph.tokenStorage(), app).also { vms += it }
        compose.setContent { QchatTheme { ProvideL10n(AppLanguage.RU) { ClipsScreen({ immersive += it }, viewModel = vm) } } }
        return vm
    }

    /**
     * Matches exact text by default; substring=true serves labels with a variable tail.
     */
    private fun await(text: String, substring: Boolean = false) =
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(text, substring = substring)).fetchSemanticsNodes().isNotEmpty() }

    private fun until(cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            // idleFor advances the main looper's clock by 50 ms each round, so delayed tasks due
            // within that window run too.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(20)
        }
    }

    @Test
    fun `CL1 loads the sections catalog and switches sections`() {
        unlock()
        val vm = show()
        until { vm.state.value.catalog != null && vm.state.value.tvCatalog != null }
        // The TV catalog is also kept in shared preferences under this file and key.
        assertNotNull(app.getSharedPreferences("qchat_tv_cache_v2", Context.MODE_PRIVATE).getString("tv_catalog_json", null))
        compose.onNodeWithText("Фильмы").performClick()
        until { vm.state.value.section == "films" }
    }

    @Test
    fun `CL2 the TV feed says when the country has no channels and its retry loads what the server holds now`() {
        unlock()
        show()
        await("Видео")
        compose.onNodeWithText("ТВ").performClick()
        await("Нет каналов в этой стране")
        // The channels are added after the empty answer, so the retry must ask the server again
        // rather than keep the empty result.
        server.store.tx { tvChannels["ru"] = mutableListOf(TvChannelDto("ru1", "Новости один", streamUrl = "http://127.0.0.1/ru1.m3u8", group = "news")) }
        compose.onNodeWithText("Повторить").performClick()
        await("Новости один")
    }

    @Test
    fun `CL4 the YouTube hub shows the region's popular videos, then the live ones`() {
        server.store.tx {
            // The RU feed must show the unmarked video and not the US one; the live filter then
            // shows only the live video.
            listOf(YtVideo("altai0001", "Горы Алтая", "ch1", "Горный канал", viewCount = 900),
                YtVideo("canyon001", "Grand Canyon", "ch2", "Trails", region = "US", viewCount = 5000),
                YtVideo("news00001", "Новости — прямой эфир", "ch3", "Новости", live = true)).forEach { yt.videos[it.id] = it }
        }
        unlock()
        show()
        await("Горы Алтая")
        assertTrue(compose.onAllNodes(hasText("Grand Canyon")).fetchSemanticsNodes().isEmpty())
        compose.onNodeWithText("Live").performClick()
        await("Новости — прямой эфир")
        assertTrue(compose.onAllNodes(hasText("Горы Алтая")).fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun `CL3 watches a clip opened by id (CL8) and closes the player`() {
        unlock()
        val vm = show()
        // No video is stored, so the feed comes back empty.
        await("Ничего не найдено")
        // runOnIdle calls the view model on the UI thread once compose is idle.
        compose.runOnIdle { vm.openYoutubeById(VIDEO) }
        compose.waitUntil(10_000) { compose.onAllNodes(hasContentDescription("Закрыть")).fetchSemanticsNodes().isNotEmpty() }
        // Opening the player reports true exactly once.
        assertEquals(listOf(true), immersive)
        assertFalse(vm.state.value.muted)
        compose.onNodeWithContentDescription("Звук").performClick()
        until { vm.state.value.muted }
        compose.onNodeWithContentDescription("Закрыть").performClick()
        until { !vm.state.value.playerOpen }
        // Closing reports false, so the list becomes [true, false].
        compose.waitUntil(10_000) { immersive == listOf(true, false) }
    }

    @Test
    fun `CL3 Полный экран turns the activity to landscape and leaving it turns it back`() {
        player()
        compose.onNodeWithContentDescription("Полный экран").performClick()
        // Fullscreen asks for sensor landscape, and leaving it resets the orientation to
        // unspecified.
        compose.waitUntil(10_000) { compose.activity.requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE }
        compose.onNodeWithContentDescription("Выйти").performClick()
        compose.waitUntil(10_000) { compose.activity.requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED }
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp")
    fun `CL3 a minimised clip shows in the mini bar and Развернуть плеер reopens it where it stopped`() {
        val vm = playerMore("Свернуть")
        await("Развернуть плеер")
        // The background player is sought to 42_000 ms, and reopening must resume there:
        // ytResumeSeekSec holds 42 whole seconds.
        compose.runOnIdle { EntertainmentMediaService.exoPlayerOrNull()!!.seekTo(42_000) }
        compose.onNodeWithText("Развернуть плеер").performClick()
        compose.waitUntil(10_000) { vm.state.value.playerOpen }
        // The active clip id is the video id prefixed with yt_.
        assertEquals("yt_$VIDEO" to 42, vm.state.value.activeClipId to vm.state.value.ytResumeSeekSec)
        // Once the clip is reopened in the screen, the background player is released.
        compose.runOnIdle { assertNull(EntertainmentMediaService.exoPlayerOrNull()) }
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp")
    fun `CL3 another video opened from the feed while a minimised one plays starts at its own place, not the background's`() {
        // A second stored video with its own file, which the feed lists.
        server.store.tx { yt.videos["lake00001"] = YtVideo("lake00001", "Озеро в лесу", "ch2", "Лесной канал", file = file("yt/lake00001.mp4", 20_000)) }
        val vm = playerMore("Свернуть")
        await("Развернуть плеер")
        compose.runOnIdle { EntertainmentMediaService.exoPlayerOrNull()!!.seekTo(42_000) }
        compose.onNodeWithText("Озеро в лесу").performClick()
        compose.waitUntil(10_000) { vm.state.value.playerOpen }
        assertEquals("lake00001", vm.state.value.items.single { it.id == vm.state.value.activeClipId }.videoId)
        // The new video starts at 0, and its saved history progress is 0 too, so the background's
        // 42 s does not carry over to it.
        assertEquals(0, vm.state.value.ytResumeSeekSec)
        assertEquals(0, YoutubeLocalStore.historyProgress(app, "lake00001"))
    }

    @Test
    fun `CL8 a video id handed over the bus opens the player and outlasts the first feed load`() {
        unlock()
        // The id is offered before the view model exists, so the view model must pick it up when
        // it starts.
        YoutubeOpenBus.offer(VIDEO)
        val vm = show()
        // The gate check loads the catalog and then the YouTube feed, which the server finds empty.
        until { vm.state.value.catalog != null && !vm.state.value.loadingFeed }
        // The rail's like button shows once the player is open.
        await("Нравится")
        assertEquals("yt_$VIDEO", vm.state.value.activeClipId)
        // The empty feed load does not replace the opened video, which stays the only item.
        assertEquals(VIDEO, vm.state.value.items.single().videoId)
    }

    /** Opens a video by id in the player and picks [row] in the player's "more" sheet. */
    private fun playerMore(row: String): ClipsViewModel {
        val vm = player()
        // The "more" button is tapped only once it exists.
        compose.waitUntil(10_000) { compose.onAllNodes(hasContentDescription("Ещё")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("Ещё").performClick()
        await(row)
        // The first node with the row's text is tapped, in case the label shows more than once.
        compose.onAllNodes(hasText(row))[0].performClick()
        return vm
    }

    @Test
    fun `CL5 the rail opens the video's comments and a comment's replies`() {
        server.store.tx {
            // c2 answers c1 through parentId, so c1 is listed with a link to one reply.
            yt.comments += YtComment("c1", VIDEO, "Пётр", "Отличное видео")
            yt.comments += YtComment("c2", VIDEO, "Анна", "Согласна", parentId = "c1")
        }
        player()
        compose.onNodeWithText("Комменты").performClick()
        await("Отличное видео")
        compose.onNodeWithText("Ответы (1)").performClick()
        await("Согласна")
    }

    /** The server holds the video (with its file); the popular feed shows it, then it is opened by id in the player. */
    private fun player(): ClipsViewModel {
        server.store.tx {
            // Stored before unlock(), so the first feed load shows the video; channel ch1 and
            // category 19 are what CL6's related videos are set against.
            yt.videos[VIDEO] = YtVideo(VIDEO, "Закат в горах", "ch1", "Горный канал", categoryId = "19", file = file("yt/$VIDEO.mp4", 20_000))
        }
        unlock()
        val vm = show()
        await("Закат в горах")
        compose.runOnIdle { vm.openYoutubeById(VIDEO) }
        await("Нравится")
        return vm
    }

    @Test
    fun `CL6 the rail adds the server's related videos to the player`() {
        val vm = player()
        server.store.tx {
            // US videos: not in the RU feed already shown
            yt.videos["same0chan"] = YtVideo("same0chan", "Рассвет в горах", "ch1", "Горный канал", region = "US")
            yt.videos["other0cat"] = YtVideo("other0cat", "Кулинария", "ch9", "Кухня", region = "US", categoryId = "26")
        }
        compose.onNodeWithText("Ремикс").performClick()
        // The related video from the same channel joins the player's items.
        until { vm.state.value.items.any { it.videoId == "same0chan" } }
        // A video from another channel and category does not join them.
        assertFalse(vm.state.value.items.any { it.videoId == "other0cat" })
    }

    @Test
    fun `CL7 likes a video from the rail`() {
        player()
        compose.onNodeWithText("Нравится").performClick()
        await("В избранное")
        // The like is kept in YoutubeLocalStore on the device.
        assertTrue(YoutubeLocalStore.isLiked(app, VIDEO))
    }

    @Test
    fun `CL9 shares a clip's link from the rail`() {
        player()
        compose.onNodeWithText("Поделиться").performClick()
        // Sharing starts a chooser, and the SEND intent is the chooser's EXTRA_INTENT.
        val chooser = shadowOf(app).nextStartedActivity
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        // The shared text carries the clip link, with the video id as v.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.contains("https://clips.example/app/yt.html?v=$VIDEO"))
    }

    @Test
    fun `CL10 a held clip is prepared and posted as my video status`() {
        playerMore("В мой статус")
        await("Опубликовать")
        compose.onNodeWithText("Опубликовать").performClick()
        await("Видео опубликовано в статус")
        val status = server.store.tx { statuses.values.single() }
        assertEquals("video", status.type)
        // The posted media must be byte for byte the stored video; mediaUrl names a file under the
        // data folder once its leading slash is removed.
        assertTrue(File(files, "yt/$VIDEO.mp4").readBytes().contentEquals(File(files, status.mediaUrl!!.removePrefix("/")).readBytes()))
    }

    @Test
    fun `CL10 a clip edited in Редактор is posted to my status with its recipe`() {
        playerMore("В мой статус")
        await("Редактор")
        compose.onNodeWithText("Редактор").performClick()
        await("Редактор видео")
        compose.onNodeWithText("Текст").performClick()
        compose.onNode(hasSetTextAction() and hasText("Текст на видео", substring = true)).performTextInput("wow")
        compose.onNodeWithText("Готово").performClick()
        await("Видео опубликовано в статус")
        // The edit recipe travels with the status, and its overlay text is the typed "wow".
        assertEquals("wow", server.store.tx { statuses.values.single().edit?.overlayText })
    }

    @Test
    fun `CL11 picks a TV channel group and another country`() {
        server.store.tx {
            // Two RU channels in different groups, and one DE channel.
            tvChannels["ru"] = mutableListOf(TvChannelDto("ru1", "Новости один", streamUrl = "http://127.0.0.1/ru1.m3u8", group = "news"),
                TvChannelDto("ru2", "Матч два", streamUrl = "http://127.0.0.1/ru2.m3u8", group = "sports"))
            tvChannels["de"] = mutableListOf(TvChannelDto("de1", "Welle drei", streamUrl = "http://127.0.0.1/de1.m3u8", group = "news"))
        }
        unlock()
        show()
        await("Видео")
        compose.onNodeWithText("ТВ").performClick()
        await("Новости один")
        // Picking the sports group hides the news channel.
        compose.onNodeWithText("Спорт").performClick()
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Новости один")).fetchSemanticsNodes().isEmpty() }
        await("Матч два")
        // Country chips are labelled by country code.
        compose.onNodeWithText("DE").performClick()
        await("Welle drei")
    }

    @Test
    fun `CL14 links the music service by device code, lists its chart, resolves a track's stream and unlinks it`() {
        unlock()
        server.store.tx {
            // The server keeps tracks per user, keyed here by Ann's id.
            music.tracks[userByEmail("ann@test.example")!!.id] = mutableListOf(
                YmTrack("t1", "Звезда", listOf("Кино"), 240_000, file = file("ym/t1.mp3", 4_000)), YmTrack("t2", "Кукушка", listOf("Кино")))
        }
        show()
        await("Видео")
        compose.onNodeWithText("Музыка").performClick()
        await("Подключить Яндекс.Музыку")
        compose.onNodeWithText("Подключить Яндекс.Музыку").performClick()
        // The service's device page opens; the server's stand-in confirms the code at the first poll.
        await("Яндекс.Музыка · Ann")
        // Linking starts an activity whose data is the service's device page.
        assertEquals("https://ya.ru/device", shadowOf(app).nextStartedActivity.dataString)
        await("Звезда · Кино")
        await("Кукушка · Кино")
        // A track's play asks the service for its stream (token, download info, signed address), as a tap does;
        // the tap itself isn't made: under the test rule its continuation leaves the main thread, where ExoPlayer must run.
        val url = runBlocking { YmPlayUrlResolver.resolve(graph.api(), "t1") }
        // The resolved stream is a path on this server, served from the track's file.
        assertEquals("/api/ym/file/t1", url)
        // Fetching that path returns all 4_000 bytes of t1's file.
        OkHttpClient().newCall(Request.Builder().url(server.baseUrl + url).build()).execute().use { assertEquals(4_000, it.body!!.bytes().size) }
        compose.onNodeWithText("Выйти").performClick()
        await("Подключить Яндекс.Музыку")
        // Signing out removes the server's link.
        assertTrue(server.store.tx { ymLinks.isEmpty() })
    }

    @Test
    fun `CL15 a locked tab shows the invite gate and copies the link`() {
        // Without unlock(), the tab shows the invite gate.
        val vm = show()
        await("Пока 0 из ", substring = true)
        compose.onNodeWithText("Скопировать ссылку").performClick()
        await("Ссылка скопирована")
        val clipboard = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The clipboard holds exactly the view model's invite link.
        assertEquals(vm.state.value.inviteLink, clipboard.primaryClip!!.getItemAt(0).text.toString())
    }

    /** The radio catalogue file the server serves: Russia (the default) with two stations, Germany with one. */
    private fun radioCatalogue() {
        // Stream URLs are built from the server's base URL, which CL12 checks on the player's
        // current item.
        val base = server.baseUrl
        // Written to app/data/radio-catalog.json under the data folder; without this file the
        // radio section shows no stations.
        File(server.store.dataDir, "app/data").apply { mkdirs() }.resolve("radio-catalog.json").writeText(
            """{"defaultCountry":"ru","countries":[{"id":"de","title":"Германия"},{"id":"ru","title":"Россия"}],
               "stations":{"ru":[{"id":"ru1","title":"Волна один","streamUrl":"$base/radio/ru1","tags":["поп"]},
                                 {"id":"ru2","title":"Волна два","streamUrl":"$base/radio/ru2"}],
                           "de":[{"id":"de1","title":"Welle drei","streamUrl":"$base/radio/de1"}]}}""",
        )
    }

    /** ClipsScreen with the section [label] picked. */
    private fun section(label: String) {
        unlock()
        show()
        await("Видео")
        compose.onNodeWithText(label).performClick()
    }

    /**
     * A station row is the clickable node with that title; CL9 taps the row's clickable child
     * instead.
     */
    private fun stationRow(title: String) = compose.onNode(hasText(title) and hasClickAction())

    /**
     * EqualizerStandIn shadows the platform equaliser and keeps each instance made, with its
     * session and preset.
     */
    @Test
    @Config(shadows = [EqualizerStandIn::class])
    fun `CL12 plays a station with its country's queue, the mini bar applies a preset, a second tap stops`() {
        radioCatalogue()
        section("Радио")
        await("Волна два")
        // Only the default country's stations are listed.
        assertTrue(compose.onAllNodes(hasText("Welle drei")).fetchSemanticsNodes().isEmpty())

        stationRow("Волна один").performClick()
        until { EntertainmentMediaService.exoPlayerOrNull() != null }
        val player = EntertainmentMediaService.exoPlayerOrNull()!!
        compose.runOnIdle {
            // The queue holds the country's stations in catalogue order, ru1 then ru2.
            assertEquals(listOf("ru1", "ru2"), (0 until player.mediaItemCount).map { player.getMediaItemAt(it).mediaId })
            assertEquals("${server.baseUrl}/radio/ru1", player.currentMediaItem!!.localConfiguration!!.uri.toString())
        }
        // The mini bar shows what plays; its equaliser applies a preset on the player's audio session.
        compose.waitUntil(10_000) { compose.onAllNodes(hasContentDescription("Эквалайзер")).fetchSemanticsNodes().isNotEmpty() }
        // The title shows twice: in its row and in the mini bar.
        assertEquals(2, compose.onAllNodes(hasText("Волна один")).fetchSemanticsNodes().size)
        compose.onNodeWithContentDescription("Эквалайзер").performClick()
        compose.onNodeWithText("Рок").performClick()
        compose.runOnIdle {
            val eq = EqualizerStandIn.made.last()
            // The preset is applied on the player's audio session, and picking "Рок" sets "Rock".
            assertEquals(player.audioSessionId, eq.session)
            assertEquals("Rock", eq.preset)
        }

        // The equaliser folds away, and a second tap on the playing station stops it.
        compose.onNodeWithContentDescription("Эквалайзер").performClick()
        stationRow("Волна один").performClick()
        // A second tap on the playing station releases the player.
        compose.runOnIdle { assertNull(EntertainmentMediaService.exoPlayerOrNull()) }
        // With nothing playing, the mini bar's equaliser button goes away.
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
            // A movie, and a series whose episodes are listed season 2 first.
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
    fun `CL13 series picked while the movies still load show the series' catalogue, not a load failure`() {
        unlock()
        show()
        await("Видео")
        // The server answers nothing until both catalogue requests have gone out, the movies' first.
        val held = CountDownLatch(1)
        // release lets the store go once both clicks have run and compose is idle.
        val release = CountDownLatch(1)
        val holder = thread { server.store.tx { held.countDown(); release.await() } }
        held.await()
        compose.onNodeWithText("Фильмы").performClick()
        compose.onNodeWithText("Сериалы").performClick()
        compose.waitForIdle()
        release.countDown()
        // join makes sure the holder thread has left the transaction before the screen is checked.
        holder.join()
        // The series request answers with an empty catalogue, and its label shows rather than a
        // failure from the movies request.
        await("Каталог пуст")
    }

    @Test
    fun `CL9 a station shared from its row reaches the picked chat's other member`() {
        radioCatalogue()
        section("Радио")
        // Bob's account comes from unlock(); Ann opens a private chat with him, so the share
        // picker lists him.
        val bob = runBlocking { graph.api().searchUsers("bob").first { it.username == "bob" } }
        val chat = runBlocking { graph.api().createChat(CreateChatRequest(userId = bob.id)) }
        await("Волна один")
        // The row's clickable child is its share button, not the row itself.
        stationRow("Волна один").onChildren().filterToOne(hasClickAction()).performClick()
        await("Bob")
        compose.onNodeWithText("Bob").performClick()
        // The picker closes once the station has been sent.
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Bob")).fetchSemanticsNodes().isEmpty() }
        // Bob must find exactly the station's share text: an emoji, the title and a radio link
        // naming station ru1.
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
        // Searching "bob" lists matching users by @username.
        compose.onNode(hasText("Чат или пользователь")).performTextInput("bob")
        await("@bob")
        compose.onNodeWithText("@bob", useUnmergedTree = false).performClick()
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("@bob")).fetchSemanticsNodes().isEmpty() }
        // Ann had no chats, so sharing created exactly one, with Bob.
        val chat = runBlocking { graph.api().getChats().single() }
        assertBobGot(chat.id, "🎬 Первый фильм\nhttps://share.example/app/#/clips?section=films&type=movie&id=tt0000001")
    }

    /** Bob, signed in, finds [text] in the chat [chatId] from Ann. */
    private fun assertBobGot(chatId: Long, text: String) = runBlocking {
        // Logging in as Bob switches the graph's session, so this check must come last in a test.
        graph.authRepository().login("bob@test.example", "secret1").getOrThrow()
        // The chat must hold exactly one message, with the expected body.
        assertEquals(listOf(text), graph.api().getMessages(chatId).map { it.body })
    }
}
