/*
 * Tests update checking, the update offer, the background APK download and installation under
 * Robolectric, against a stub server that publishes release 935 with an APK built in memory.
 * UpdateTestApp replaces the application, so Hilt's entry-point lookup for the offer store returns
 * the store setUp creates. The store and ApkUpdateService's state are shared across the process,
 * so setUp replaces the store and resets the state before each test. A download flows from an
 * offer or a direct start, to the service intent taken from the shadow application, to runService,
 * which polls the shared state until it settles.
 */
package com.wellalix.app.update

import android.app.Application
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.core.content.FileProvider
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.viewModelScope
import com.wellalix.app.data.api.BackendUrl
import com.wellalix.app.data.local.SettingsStoreDrain
import com.google.firebase.messaging.RemoteMessage
import com.wellalix.app.di.DataTestComponent
import com.wellalix.app.notify.QchatFirebaseMessagingService
import com.wellalix.app.ui.settings.AboutScreen
import com.wellalix.app.ui.settings.AboutViewModel
import com.wellalix.stubserver.StubServer
import dagger.hilt.internal.GeneratedComponent
import dagger.hilt.internal.GeneratedComponentManager
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.random.Random

/** The app's Hilt entry point for the update offer store, answered from the test's objects. */
class UpdateTestApp : Application(), GeneratedComponentManager<Any> {
    /**
     * Entry is handed out as the generated component, so a cast to ApkUpdateOfferStore.Ep reaches
     * the store set in setUp.
     */
    override fun generatedComponent(): Any = Entry

    object Entry : GeneratedComponent, ApkUpdateOfferStore.Ep {
        /**
         * Must be assigned before any code asks for the store; reading it earlier throws
         * UninitializedPropertyAccessException.
         */
        lateinit var store: ApkUpdateOfferStore
        override fun apkUpdateOfferStore() = store
    }
}

/**
 * The app update (U1–U4, ST21) against the replacement server, which publishes release 935 (this
 * build is 934) with an APK made by the test.
 */
@Config(application = UpdateTestApp::class)
@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    @get:Rule(order = -1)
    val drain = SettingsStoreDrain()
    @get:Rule
    val compose = createComposeRule()

    private lateinit var server: StubServer
    private lateinit var graph: DataTestComponent
    private val app: Application get() = RuntimeEnvironment.getApplication()
    private val vms = mutableListOf<ApkUpdateOfferViewModel>()

    /** A small but whole APK (a ZIP over 100 KB, as the integrity check wants). */
    private val apk: ByteArray = ByteArrayOutputStream().also { out ->
        ZipOutputStream(out).use { zip ->
            zip.putNextEntry(ZipEntry("classes.dex").apply { method = ZipEntry.STORED; size = 150_000; compressedSize = 150_000 }
                .also { e -> e.crc = java.util.zip.CRC32().apply { update(ByteArray(150_000) { 7 }) }.value })
            // A STORED entry must declare its size, compressed size and CRC before its data is
            // written, or ZipOutputStream throws a ZipException. That is why the entry above
            // computes the CRC over the same 150 000 bytes written here. The finished archive is a
            // little over 150 000 bytes.
            zip.write(ByteArray(150_000) { 7 })
            zip.closeEntry()
        }
    }.toByteArray()

    @Before
    fun setUp() {
        server = StubServer.start()
        BackendUrl.base = server.baseUrl
        graph = DataTestComponent.create(app)
        // A new store for each test, so no earlier test's dismissal carries over.
        UpdateTestApp.Entry.store = ApkUpdateOfferStore(app)
        // The download state lives on the service class, so it is reset here; otherwise an earlier
        // Ready or Error would end runService at once.
        ApkUpdateService.updateState(UpdateDownloadUiState.Idle)
        runBlocking { graph.authRepository().register("ann@test.example", "secret1", "Ann", "ann").getOrThrow() }
        // The published release carries the test APK as its download.
        server.publishRelease(935, "1.0.935", "fixes", apk)
    }

    @After
    fun tearDown() {
        vms.forEach { it.viewModelScope.cancel() }
        server.stop()
    }

    private fun until(cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    private fun offerViewModel() =
        ApkUpdateOfferViewModel(graph.authRepository(), UpdateTestApp.Entry.store, AppUpdateManager()).also { vms += it }

    /** Runs the download service for [started] (the intent the app started it with) until it settles. */
    private fun runService(started: Intent) {
        // Start flags 0 and start id 1; the command runs the download that the intent describes.
        Robolectric.buildService(ApkUpdateService::class.java, started).create().startCommand(0, 1)
        // Waits until the download reaches Ready or Error, the two states that end it.
        until { ApkUpdateService.state.value.let { it is UpdateDownloadUiState.Ready || it is UpdateDownloadUiState.Error } }
    }

    /**
     * Pulls started-service intents until one targets ApkUpdateService. When the queue runs out,
     * the sequence ends and first() throws NoSuchElementException.
     */
    private fun startedDownload(): Intent = generateSequence { shadowOf(app).nextStartedService }
        .first { it.component?.className == ApkUpdateService::class.java.name }

    /**
     * The file the service downloads into and resumes from.
     */
    private val partial get() = File(app.filesDir, "updates/qchat-update.apk")

    @Test
    fun `ST21 the about screen finds the newer release and starts its download`() {
        compose.setContent { AboutScreen(onBack = {}, onPrivacy = {}, onTerms = {}, viewModel = AboutViewModel(graph.authRepository(), AppUpdateManager())) }
        compose.onNodeWithText("Проверить").performClick()
        compose.waitUntil(10_000) { compose.onAllNodes(androidx.compose.ui.test.hasText("Новая версия: 1.0.935")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Обновить").performClick()
        assertEquals(ApkUpdateService.ACTION_START, startedDownload().action)
    }

    @Test
    fun `U1 the update offer comes from the server, and after Later only a newer release shows`() {
        val vm = offerViewModel()
        // After Later, offering the same version again must keep the offer hidden, and only
        // release 936 shows it again.
        until { vm.offer.value?.versionCode == 935 }
        vm.dismiss()
        assertEquals(null, vm.offer.value)
        UpdateTestApp.Entry.store.consider(runBlocking { graph.authRepository().getAppVersion().getOrThrow() })
        assertEquals(null, vm.offer.value)
        server.publishRelease(936, "1.0.936")
        vm.refresh()
        until { vm.offer.value?.versionCode == 936 }
    }

    @Test
    fun `U2 the APK downloads in the background, resuming after a pause where it stopped`() {
        val vm = offerViewModel()
        until { vm.offer.value != null }
        partial.parentFile!!.mkdirs()
        // Half the APK already on disk stands for a paused download, so a correct final file means
        // the service fetched only the rest.
        partial.writeBytes(apk.copyOf(apk.size / 2))
        vm.startDownload(app)
        runService(startedDownload())
        val ready = ApkUpdateService.state.value as UpdateDownloadUiState.Ready
        assertArrayEquals(apk, File(ready.apkPath).readBytes())
    }

    @Test
    fun `U2 a download whose checksum is wrong is refused`() {
        // The 64-character checksum doesn't match the APK, so the service must end in Error and
        // delete what it wrote.
        ApkUpdateService.start(app, "/api/app/download", "1.0.935", apk.size.toLong(), "0".repeat(64))
        runService(startedDownload())
        assertTrue(ApkUpdateService.state.value is UpdateDownloadUiState.Error)
        assertFalse(partial.exists())
    }

    @Test
    fun `U2 a download started again with the whole APK already on disk ends ready`() {
        partial.parentFile!!.mkdirs()
        partial.writeBytes(apk)
        ApkUpdateService.start(app, "/api/app/download", "1.0.935", apk.size.toLong())
        runService(startedDownload())
        assertTrue(ApkUpdateService.state.value is UpdateDownloadUiState.Ready)
    }

    @Test
    fun `U3 installing the downloaded APK hands it to the system installer`() {
        partial.parentFile!!.mkdirs()
        partial.writeBytes(apk)
        // FileProvider keeps the roots it first read for the process; each test has its own files directory.
        FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.let { (it.get(null) as MutableMap<*, *>).clear() }
        // The result carries ok and an error text, and the error text serves as the assertion
        // message.
        val result = AppUpdateManager().installFromPath(app, partial.path)
        assertTrue(result.error, result.ok)
        // The installer hand-off is an ACTION_VIEW activity start.
        assertEquals(Intent.ACTION_VIEW, shadowOf(app).nextStartedActivity.action)
    }

    @Test
    fun `U4 an update message pushed to the app refreshes the offer`() {
        val vm = offerViewModel()
        until { vm.offer.value?.versionCode == 935 }
        server.publishRelease(936, "1.0.936")
        // A service built by Robolectric has no Hilt injection, so its dependencies are assigned
        // by hand.
        val push = Robolectric.buildService(QchatFirebaseMessagingService::class.java).get().apply {
            chatRepo = graph.chatRepository()
            tokenStorage = graph.tokenStorage()
            wsClient = graph.webSocketClient()
        }
        // An update push is a new_message whose msgType is update and whose body is the version
        // name; handling it must refresh the offer to 936.
        push.onMessageReceived(RemoteMessage.Builder("qchat").setData(mapOf("type" to "new_message", "msgType" to "update", "body" to "1.0.936")).build())
        until { vm.offer.value?.versionCode == 936 }
    }
}
