/*
 * Tests SwipeBackContainer around a full-size tagged page, counting calls to onBack. SwipeBackGate
 * is a shared object that can block swipes while it is held or hand the next swipe to a pushed
 * handler, so it is reset after each test. One test checks that an edge swipe goes back. One
 * checks that a swipe from the centre, a swipe while the gate is held and a slow short pull all do
 * nothing. The last checks that a pushed handler takes exactly one swipe.
 */
package com.wellalix.app.ui.components

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.Box
import androidx.compose.material3.Text
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeRight
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Swipe-back (job E11): the container every back-able screen stands in. */
@RunWith(RobolectricTestRunner::class)
class SwipeBackTest {
    @get:Rule
    val compose = createComposeRule()

    /**
     * Counts onBack calls; each test starts with a fresh instance, so it begins at zero.
     */
    private var backs = 0

    /**
     * The peek underlay is turned off, so only the page is drawn; edgeOnly decides whether a swipe
     * must start at the left edge.
     */
    private fun page(edgeOnly: Boolean) = compose.setContent {
        SwipeBackContainer(onBack = { backs++ }, edgeOnly = edgeOnly, showPeekUnderlay = false) {
            Box(Modifier.fillMaxSize().testTag("page")) { Text("page") }
        }
    }

    /**
     * The gate is global, so a held gate or a pushed handler must not carry over into another
     * test.
     */
    @After
    fun openGate() = SwipeBackGate.reset()

    @Test
    fun `E11 a swipe from the left edge goes back`() {
        page(edgeOnly = true)
        // Starting 5 pixels from the left edge counts as an edge swipe, and the 300 ms full-width
        // drag completes it.
        compose.onNodeWithTag("page").performTouchInput { swipeRight(startX = 5f, endX = right, durationMillis = 300) }
        compose.waitForIdle()
        assertEquals(1, backs)
    }

    @Test
    fun no_back_away_from_the_edge_while_held_or_for_a_short_pull() {
        page(edgeOnly = true)
        // With edgeOnly on, a swipe starting at the centre is ignored.
        compose.onNodeWithTag("page").performTouchInput { swipeRight(startX = centerX, endX = right, durationMillis = 300) }
        // While a zoomed image or a sheet holds the gate, a swipe does nothing.
        SwipeBackGate.acquire()
        compose.onNodeWithTag("page").performTouchInput { swipeRight(startX = 5f, endX = right, durationMillis = 300) }
        SwipeBackGate.release()
        // A slow pull of under a fifth of the width settles back.
        compose.onNodeWithTag("page").performTouchInput { swipeRight(startX = 5f, endX = width * 0.15f, durationMillis = 2000) }
        compose.waitForIdle()
        assertEquals(0, backs)
    }

    @Test
    fun a_pushed_handler_takes_the_next_swipe_instead_of_back() {
        page(edgeOnly = true)
        var closed = 0
        // The pushed handler takes the next swipe in place of onBack.
        SwipeBackGate.push { closed++ }
        repeat(2) {
            compose.onNodeWithTag("page").performTouchInput { swipeRight(startX = 5f, endX = right, durationMillis = 300) }
            compose.waitForIdle()
        }
        // The first swipe goes to the pushed handler and the second goes back, so the handler is
        // used only once.
        assertEquals(1 to 1, closed to backs)
    }
}
