package com.wellalix.app.ui.favorites

import android.os.Looper
import androidx.lifecycle.viewModelScope
import com.wellalix.app.data.api.BackendUrl
import com.wellalix.app.data.local.SettingsStoreDrain
import com.wellalix.app.di.DataTestComponent
import com.wellalix.stubserver.StubServer
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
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
import java.time.Duration

/** Saved-messages jobs (F…) through FavoritesViewModel against the replacement server. */
@RunWith(RobolectricTestRunner::class)
class FavoritesViewModelTest {
    @get:Rule(order = -1)
    val drain = SettingsStoreDrain()

    private lateinit var server: StubServer
    private lateinit var graph: DataTestComponent
    private val vms = mutableListOf<FavoritesViewModel>()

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

    private fun vm() = FavoritesViewModel(graph.chatRepository()).also { vms += it }

    private fun until(cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(20)
        }
    }

    /** Runs [call] with a result callback and waits for its answer. */
    private fun result(call: ((Boolean, String) -> Unit) -> Unit): Pair<Boolean, String> {
        var r: Pair<Boolean, String>? = null
        call { ok, msg -> r = ok to msg }
        until { r != null }
        return r!!
    }

    private fun saved() = runBlocking { graph.api().getFavorites() }

    @Test
    fun `F1 lists my saved items oldest first`() {
        runBlocking {
            graph.chatRepository().createNoteFavorite("one").getOrThrow()
            graph.chatRepository().createNoteFavorite("two").getOrThrow()
        }
        val vm = vm()
        until { !vm.loading.value }
        assertEquals(listOf("one", "two"), vm.items.value.map { it.body })
    }

    @Test
    fun `F2 saves a trimmed text note`() {
        val vm = vm()
        until { !vm.loading.value }
        assertEquals(true, result { vm.sendText("  buy milk  ", it) }.first)
        assertEquals(listOf("buy milk"), saved().map { it.body })
        assertEquals(listOf("buy milk"), vm.items.value.map { it.body })
    }

    @Test
    fun `F3 saves a photo with the default caption`() {
        val vm = vm()
        until { !vm.loading.value }
        val part = MultipartBody.Part.createFormData("file", "p.jpg", byteArrayOf(1, 2, 3).toRequestBody("image/jpeg".toMediaType()))
        assertEquals(true, result { vm.sendMedia(part, "image/jpeg", "", it) }.first)
        val f = saved().single()
        assertEquals("Фото", f.body)
        assertTrue(!f.mediaUrl.isNullOrBlank())
    }

    @Test
    fun `F5 edits a note`() {
        val id = runBlocking { graph.chatRepository().createNoteFavorite("draft").getOrThrow().id }
        val vm = vm()
        until { !vm.loading.value }
        assertEquals(true to "Сохранено", result { vm.updateNote(id, "final", it) })
        assertEquals("final", saved().single().body)
    }

    @Test
    fun `F6 deletes several items and counts them`() {
        val ids = runBlocking { listOf("a", "b").map { graph.chatRepository().createNoteFavorite(it).getOrThrow().id } }
        val vm = vm()
        until { vm.items.value.size == 2 }
        assertEquals(true to "Удалено: 1 из 2", result { vm.deleteMany(listOf(ids[0], 999_999L), it) })
        assertEquals(listOf("b"), vm.items.value.map { it.body })
        assertEquals(true to "Удалено", result { vm.delete(ids[1], it) })
        assertTrue(saved().isEmpty())
    }

    @Test
    fun `F7 pins and unpins a note`() {
        val id = runBlocking { graph.chatRepository().createNoteFavorite("keep").getOrThrow().id }
        val vm = vm()
        until { !vm.loading.value }
        assertEquals(true to "Закреплено", result { vm.setPinned(id, true, it) })
        assertTrue(saved().single().isPinned)
        assertEquals(true to "Откреплено", result { vm.setPinned(id, false, it) })
        assertTrue(!vm.items.value.single().isPinned)
    }
}
