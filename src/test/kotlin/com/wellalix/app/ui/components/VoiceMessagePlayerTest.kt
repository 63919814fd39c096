/*
 * Renders VoiceMessagePlayer with a file URL that points to no file, so no audio is decoded and
 * the tests check only what the bubble shows and reports. They cover the given length, the shared
 * playback rate, the load request of a deferred message and a disabled play button. The rate lives
 * in VoicePlayback, outside any one bubble, so it is reset after each test.
 */
package com.wellalix.app.ui.components

import android.content.Context
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The voice message bubble (job CH31): length, shared speed, loading on demand. */
@RunWith(RobolectricTestRunner::class)
class VoiceMessagePlayerTest {
    @get:Rule
    val compose = createComposeRule()

    /**
     * The path is built from the cache directory but never written, so every test gets a path that
     * does not exist.
     */
    private val missing = "file://" + File(ApplicationProvider.getApplicationContext<Context>().cacheDir, "no-such-voice.m4a").path

    @After
    fun resetRate() = VoicePlayback.resetToOne()

    @Test
    fun `CH31 voice message shows its length and switches the shared speed`() {
        // A knownDurationMs of 7 000 is shown as 0:07 next to the 0:00 position, so the length
        // comes from the argument and not from the file.
        compose.setContent { VoiceMessagePlayer(5L, missing, Color.White, Color.Blue, knownDurationMs = 7_000L) }
        compose.onNodeWithText("0:07").assertExists()
        compose.onNodeWithText("0:00").assertExists()
        // Each tap on the speed label steps the rate, from 1× to 1.5× and then to 2×, and the new
        // rate is read back from VoicePlayback itself.
        compose.onNodeWithText("1×").performClick()
        compose.onNodeWithText("1.5×").assertExists()
        assertEquals(1.5f, VoicePlayback.rate)
        compose.onNodeWithText("1.5×").performClick()
        compose.onNodeWithText("2×").assertExists()
    }

    @Test
    fun a_deferred_message_asks_for_its_file_on_play_and_starts_loading() {
        var requested = 0
        var stop: (() -> Unit)? = null
        compose.setContent {
            VoiceMessagePlayer(6L, missing, Color.White, Color.Blue, deferLoad = true, onRequestLoad = { requested++ },
                onRegisterStop = { stop = it })
        }
        compose.onNodeWithText("Голосовое").assertExists()
        // The stop callback is registered as soon as the bubble is shown, before any tap.
        assertNotNull(stop)
        compose.onNodeWithContentDescription("Слушать").performClick()
        // One tap on play asks for the file exactly once.
        assertEquals(1, requested)
        // The player is built and preparing; decoding itself is the device's part.
        compose.onNodeWithText("Загрузка…").assertExists()
    }

    @Test
    fun a_message_that_is_not_playable_has_no_working_button() {
        compose.setContent { VoiceMessagePlayer(7L, missing, Color.White, Color.Blue, playable = false) }
        compose.onNodeWithContentDescription("Слушать").assertIsNotEnabled()
    }
}
