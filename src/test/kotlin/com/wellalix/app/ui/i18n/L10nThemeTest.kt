/*
 * Checks that the language handed to ProvideL10n decides which string table LocalL10n gives to
 * content, and that QchatTheme applies an accent override to some styles but not to others. Both
 * tests compose the real theme under Robolectric. The first reads the result from displayed text,
 * the second from LocalQchatExtras.
 */
package com.wellalix.app.ui.i18n

import androidx.compose.material3.Text
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.assertIsDisplayed
import com.wellalix.app.data.local.AppLanguage
import com.wellalix.app.ui.theme.LocalQchatExtras
import com.wellalix.app.ui.theme.QchatTheme
import com.wellalix.app.ui.theme.ThemeStyle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The app's string tables and theme, composed as the app's root composes them. */
@RunWith(RobolectricTestRunner::class)
class L10nThemeTest {
    @get:Rule
    val compose = createComposeRule()

    @Test
    fun the_chosen_language_picks_its_table() {
        // Held as Compose state, so writing RU further down recomposes ProvideL10n in place
        // without setting the content again.
        val language = mutableStateOf(AppLanguage.EN)
        compose.setContent {
            QchatTheme(darkTheme = true) {
                ProvideL10n(language.value) {
                    val l = LocalL10n.current
                    Text("${l.tabClips} / ${l.settingsTitle} / ${AppLanguage.SYSTEM.displayLabel(l)}")
                }
            }
        }
        // The English table must give all three strings, including the label that
        // AppLanguage.SYSTEM builds from the table.
        compose.onNodeWithText("Fun / Settings / System default").assertIsDisplayed()
        language.value = AppLanguage.RU
        compose.onNodeWithText("Развлечения / Настройки / Как в системе").assertIsDisplayed()
    }

    @Test
    fun a_custom_accent_recolors_only_styles_that_do_not_lock_it() {
        val accents = mutableMapOf<ThemeStyle, Color>()
        compose.setContent {
            // Both styles are composed in one content block, each with Red as the override. The
            // map records the accent each one's extras ended up with.
            for (style in listOf(ThemeStyle.DEFAULT, ThemeStyle.NOIR)) {
                QchatTheme(darkTheme = true, style = style, accentOverride = Color.Red) {
                    accents[style] = LocalQchatExtras.current.accent
                }
            }
        }
        // runOnIdle waits for composition to settle, so both map entries are filled before they
        // are compared.
        compose.runOnIdle {
            assertEquals(Color.Red, accents[ThemeStyle.DEFAULT])
            assertNotEquals(Color.Red, accents[ThemeStyle.NOIR])
        }
    }
}
