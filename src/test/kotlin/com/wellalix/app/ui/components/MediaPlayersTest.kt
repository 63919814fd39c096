/*
 * Checks the full-screen image viewer and the music message player through their visible text,
 * content descriptions and callback counters. The viewer tests pass no image URL, so a monogram of
 * placeholderName is shown; they check that Save appears only with an onSave handler, and that
 * closing by Back or by a long downward drag calls onDismiss only after an animation, hence the
 * polling waits. The music test sets the global BackendUrl.base to a local address and reads the
 * intent started by the download button from Robolectric's shadow application.
 */
package com.wellalix.app.ui.components

import android.content.Intent
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.test.core.app.ApplicationProvider
import android.app.Application
import com.wellalix.app.data.api.BackendUrl
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The full-screen media viewer and the music message player (jobs CH28, CH31): what they show and what their controls do. */
@RunWith(RobolectricTestRunner::class)
class MediaPlayersTest {
    @get:Rule
    val rule = createComposeRule()

    @Test
    fun `CH28 views a photo without URL as a monogram, saves and closes`() {
        var saved = 0
        var closed = 0
        rule.setContent {
            // The name is lower case while the test then looks for a capital A, so the monogram is
            // the first letter upper-cased.
            FullScreenImageViewer(imageUrl = null, caption = "At the sea", placeholderName = "ann",
                onDismiss = { closed++ }, onSave = { saved++ })
        }
        rule.onNodeWithText("A").assertExists()
        rule.onNodeWithText("At the sea").assertExists()
        rule.onNodeWithContentDescription("Save").performClick()
        assertEquals(1, saved)
        rule.onNodeWithContentDescription("Back").performClick()
        rule.waitUntil(5_000) { closed == 1 } // after the slide-out
    }

    @Test
    fun a_viewer_without_save_handler_shows_no_save_button() {
        // onSave is left out here, so no Save node should exist at all.
        rule.setContent { FullScreenImageViewer(imageUrl = null, placeholderName = "Bo", onDismiss = {}) }
        rule.onAllNodesWithContentDescription("Save").assertCountEquals(0)
    }

    @Test
    fun a_long_drag_down_closes_the_viewer_and_a_short_one_does_not() {
        var closed = 0
        rule.setContent { FullScreenImageViewer(imageUrl = null, placeholderName = "ann", onDismiss = { closed++ }) }
        // A 20 pixel drag must fall short of the close threshold; onDismiss stays uncalled after
        // the UI settles.
        rule.onNodeWithText("A").performTouchInput { swipeDown(startY = centerY, endY = centerY + 20f) }
        rule.waitForIdle()
        assertEquals(0, closed)
        // A 900 pixel drag passes the threshold, which lies somewhere between 20 and 900 pixels;
        // the close happens after the animation, so the test polls.
        rule.onNodeWithText("A").performTouchInput { swipeDown(startY = centerY, endY = centerY + 900f) }
        rule.waitUntil(5_000) { closed == 1 }
    }

    @Test
    fun `CH31 music message shows its track and hands the server file to a download app`() {
        // The base is global and not reset here; setting it before composing makes the expected
        // download URL predictable.
        BackendUrl.base = "http://127.0.0.1:9"
        rule.setContent {
            // The JSON string carries the title and artist that the player displays.
            MusicMessagePlayer(77L, "/uploads/music/x.mp3", """{"title":"Song","artist":"Band"}""", Color.White, Color.Blue)
        }
        rule.onNodeWithText("Song").assertExists()
        rule.onNodeWithText("Band").assertExists()
        // The zero position and duration show that no audio has been loaded.
        rule.onNodeWithText("0:00 / 0:00").assertExists()
        rule.onNodeWithContentDescription("Скачать").performClick()
        // nextStartedActivity takes the most recent intent that the app started.
        val sent = shadowOf(ApplicationProvider.getApplicationContext<Application>()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, sent.action)
        // The URL is the base joined with the server path: the local address followed by
        // /uploads/music/x.mp3.
        assertEquals("http://127.0.0.1:9/uploads/music/x.mp3", sent.dataString)
    }
}
