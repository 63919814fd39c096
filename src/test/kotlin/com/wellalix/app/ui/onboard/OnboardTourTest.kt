/*
 * Checks the first-run tour as OnboardTourHost shows it, and the flags OnboardTourPrefs stores
 * once it ends. The host is always shown as visible. Its two actions append a place name to
 * opened, and dismissal sets dismissed. Step captions carry an "n/7" counter, so they show where
 * the tour stands.
 */
package com.wellalix.app.ui.onboard

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.wellalix.app.ui.theme.QchatTheme
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** The first-run tour as MainShell shows it: its steps, its call-to-actions and the "done" mark. */
@Config(qualifiers = "w400dp-h1600dp")
@RunWith(RobolectricTestRunner::class)
class OnboardTourTest {
    @get:Rule
    val compose = createComposeRule()
    private val context get() = RuntimeEnvironment.getApplication()
    /**
     * Appended to, not assigned. If the action ran twice, this would read "qubiqubi" and fail the
     * equality check.
     */
    private var opened = ""
    private var dismissed = false

    private fun tour() = compose.setContent {
        QchatTheme {
            OnboardTourHost(
                visible = true,
                actions = OnboardActions(openStars = { opened += "stars" }, openQubi = { opened += "qubi" }),
                onDismiss = { dismissed = true },
            )
        }
    }

    @Test
    fun `O1 the tour steps forward and back, and skipping marks it done`() {
        // Before the tour ends, the prefs must ask for it to be shown automatically.
        assertTrue(OnboardTourPrefs.needsAuto(context))
        tour()
        compose.onNodeWithText("1/7 · ★ и кошелёк всегда здесь").assertExists()
        compose.onNodeWithText("Далее").performClick()
        compose.onNodeWithText("2/7 · НейроМозг всегда рядом").assertExists()
        compose.onNodeWithText("Назад").performClick()
        compose.onNodeWithText("1/7 · ★ и кошелёк всегда здесь").assertExists()
        compose.onNodeWithText("Пропустить").performClick()
        assertTrue(dismissed)
        // Skipping both dismisses the host and records the tour, so it is no longer shown
        // automatically.
        assertFalse(OnboardTourPrefs.needsAuto(context))
    }

    @Test
    fun `O2 a step's call-to-action opens its place and ends the tour`() {
        tour()
        compose.onNodeWithText("Далее").performClick()
        // The second step's call-to-action runs openQubi. It also closes the tour and marks it
        // done, just as skipping does.
        compose.onNodeWithText("Открыть НейроМозг").performClick()
        assertEquals("qubi", opened)
        assertTrue(dismissed)
        assertTrue(OnboardTourPrefs.isDone(context))
    }
}
