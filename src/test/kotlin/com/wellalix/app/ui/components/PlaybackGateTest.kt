/*
 * Tests the shared one-at-a-time playback gates, VoicePlayback and VideoNotePlayback, which are
 * global objects whose state outlives a test. A request makes that message id the active one, and
 * clearIf clears the gate only when its id is still active. The voice rate steps through fixed
 * values and wraps, and @After restores both gates and the rate.
 */
package com.wellalix.app.ui.components

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The one-at-a-time gates that the voice, music and video-note players share. */
@RunWith(RobolectricTestRunner::class)
class PlaybackGateTest {
    @After
    fun reset() {
        // Both gates and the voice rate are cleared after every test so that no state leaks into
        // the next test.
        VoicePlayback.clearAll()
        VoicePlayback.resetToOne()
        VideoNotePlayback.clearAll()
    }

    @Test
    fun a_new_message_takes_the_gate_and_a_late_clear_leaves_it() {
        VoicePlayback.request(1)
        VoicePlayback.request(2)
        // Message 1 stopping after 2 started must not stop 2.
        VoicePlayback.clearIf(1)
        assertEquals(2L, VoicePlayback.activeIdState.value)
        VoicePlayback.clearIf(2)
        // An active id of -1 means no message holds the gate.
        assertEquals(-1L, VoicePlayback.activeIdState.value)
        VideoNotePlayback.request(5)
        // Id 4 never held the gate, so clearing it leaves 5 active.
        VideoNotePlayback.clearIf(4)
        assertEquals(5L, VideoNotePlayback.activeIdState.value)
    }

    @Test
    fun the_shared_voice_rate_cycles_and_wraps() {
        assertEquals(1f, VoicePlayback.rate)
        // From 1, three cycles give 1.5, then 2, then wrap back to 1.
        assertEquals(listOf(1.5f, 2f, 1f), List(3) { VoicePlayback.cycleRate() })
        assertEquals(1f, VoicePlayback.rate)
    }
}
