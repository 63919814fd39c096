package com.wellalix.app.ui.clips

import org.junit.Rule
import com.wellalix.app.data.local.SettingsStoreDrain
import android.os.Looper
import androidx.lifecycle.viewModelScope
import com.wellalix.app.data.api.BackendUrl
import com.wellalix.app.di.DataTestComponent
import com.wellalix.stubserver.StubServer
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Clips jobs (CL…) through the merged ClipsViewModel against the replacement server, which reaches no outside video service. */
@RunWith(RobolectricTestRunner::class)
class ClipsTest {
    @get:Rule(order = -1)
    val drain = SettingsStoreDrain()
    private lateinit var server: StubServer
    private lateinit var graph: DataTestComponent
    private val vms = mutableListOf<ClipsViewModel>()

    @Before
    fun setUp() {
        server = StubServer.start()
        BackendUrl.base = server.baseUrl
        graph = DataTestComponent.create(RuntimeEnvironment.getApplication())
        runBlocking { graph.authRepository().register("ann@test.example", "secret1", "Ann", "ann").getOrThrow() }
    }

    @After
    fun tearDown() {
        vms.forEach { it.viewModelScope.cancel() }
        server.stop()
    }

    private fun vm() = ClipsViewModel(graph.api(), graph.appPreferences(), graph.tokenStorage(), RuntimeEnvironment.getApplication())
        .also { vms += it }

    private fun until(cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(20)
        }
    }

    @Test
    fun `CL2 the TV section loads the country's channels`() {
        val vm = vm()
        vm.setSection("tv")
        until { vm.state.value.service == "tv" && !vm.state.value.loadingFeed }
        // The replacement server holds no channels for the country: the feed says so.
        assertEquals("Нет каналов в этой стране", vm.state.value.error)
        assertTrue(vm.state.value.items.isEmpty())
    }

    @Test
    fun `CL15 a locked gate shows the invite count and keeps entertainment closed`() {
        val vm = vm()
        until { vm.state.value.unlockMessage != null }
        assertFalse(vm.state.value.entertainmentUnlocked)
        assertTrue(vm.state.value.unlockMessage!!.startsWith("Пока 0 из "))
        assertTrue(vm.state.value.inviteLink.isNotBlank())
    }
}
