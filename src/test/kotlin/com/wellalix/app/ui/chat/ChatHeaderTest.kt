package com.wellalix.app.ui.chat

import android.Manifest
import android.content.Intent
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import com.wellalix.app.call.CallManager
import com.wellalix.app.data.api.BackendUrl
import com.wellalix.app.data.local.SettingsStoreDrain
import com.wellalix.app.di.DataTestComponent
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
import org.robolectric.annotation.Config
import java.io.File

/**
 * What ChatScreen's header makes reachable (jobs CH32–CH37): the call buttons and the "more" menu,
 * with the real ChatViewModel and CallManager against the replacement server. Ann is signed in;
 * she chats with Bob and is in Bob's group.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = ChatTestApp::class)
class ChatHeaderTest : ChatScreenTestBase() {
    @Test
    fun `CH32 sets and clears the chat's wallpaper from the menu's sheet`() {
        show()
        headerMenu("Обои чата")
        shows("Сбросить обои")
        compose.onAllNodes(hasClickAction() and hasAnyAncestor(isDialog()) and hasAnyAncestor(hasScrollAction()))[2].performClick()
        until { vm!!.wallpaperOverride.value.let { it.mode == 1 && it.colorArgb == 0xFF1A237E.toInt() } }
        compose.onNodeWithText("Сбросить обои").performClick()
        until { !vm!!.wallpaperOverride.value.isOverriding() }
    }

    @Test
    fun `CH33 starts an audio call from the header`() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        show()
        until { vm!!.peerUserId.value == bobId }
        compose.onNodeWithContentDescription("Аудио-звонок").performClick()
        until { server.store.tx { calls.values.any { it.callerId == annId && it.calleeId == bobId && it.chatId == bobChat && it.type == "audio" } } }
    }

    @Test
    fun `CH35 exports the chat history and shares it`() {
        runBlocking { graph.chatRepository().sendMessage(bobChat, "keep this").getOrThrow() }
        show()
        shows("keep this")
        headerMenu("Экспорт чата")
        var sent: Intent? = null
        until { compose.waitForIdle(); sent = shadowOf(compose.activity).nextStartedActivity; sent != null }
        assertEquals(Intent.ACTION_SEND, sent!!.action)
        val text = File(compose.activity.cacheDir, "exports").listFiles()!!.single().readText()
        assertTrue(text.contains("Чат: Bob") && text.contains("keep this"))
    }

    @Test
    fun `CH37 mutes the chat from the menu through the mute sheet`() {
        show()
        headerMenu("Без звука")
        shows("На 1 час")
        compose.onNodeWithText("На 1 час").performClick()
        until { runBlocking { graph.chatRepository().getChats().getOrThrow() }.first { it.id == bobChat }.mutedUntil != null }
    }

    @Test
    fun `CH36 leaves a group through the menu's confirm`() {
        val group = runBlocking { graph.chatRepository().createGroupChat("Team", listOf(bobId)).getOrThrow().id }
        var left = false
        show(group, "Team", "group") { left = true }
        headerMenu("Покинуть")
        shows("Выйти из группы?")
        compose.onNodeWithText("Выйти").performClick()
        until { left && server.store.tx { chats.getValue(group).members.keys == setOf(bobId) } }
    }
}
