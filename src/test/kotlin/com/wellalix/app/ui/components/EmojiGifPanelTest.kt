/*
 * Exercises the composer's emoji, sticker and GIF panel through its callbacks, using two fixed
 * emoji categories and two sticker packs. The first test switches category by its icon and pack by
 * its name, then checks that every pick arrives in click order, tagged with its kind. The second
 * turns on story mode and checks that a sticker goes to onBrandedEmojiSelect while onStickerSelect
 * is never called.
 */
package com.wellalix.app.ui.components

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.wellalix.app.data.model.StickerPackDto
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The emoji, sticker and GIF panel of the composer (job CH25). */
@RunWith(RobolectricTestRunner::class)
class EmojiGifPanelTest {
    @get:Rule
    val compose = createComposeRule()

    /**
     * Each category has an icon, a title and its emoji; clicking the second category's icon is
     * what switches to it.
     */
    private val categories = listOf(
        EmojiCategory("🙂", "Смайлы", listOf("😀", "😂")),
        EmojiCategory("🐶", "Животные", listOf("🐱")),
    )
    /**
     * Each pack has an id, a name and its stickers; the wanted sticker is in the second pack, so
     * that pack is picked by name first.
     */
    private val packs = listOf(StickerPackDto("p1", "Cats", listOf("😺")), StickerPackDto("p2", "Dogs", listOf("🐕")))

    @Test
    fun `CH25 picks an emoji of another category and a sticker of another pack`() {
        val picked = mutableListOf<String>()
        compose.setContent {
            // The kind prefix lets one list record emoji and stickers together and keep their
            // order.
            EmojiGifPanel(categories, packs, onEmojiSelect = { picked += "emoji $it" }, onStickerSelect = { picked += "sticker $it" },
                onGifSelect = {}, onDismiss = {})
        }
        compose.onNodeWithText("😂").performClick()
        // Selects the second category before its emoji is picked.
        compose.onNodeWithText("🐶").performClick()
        compose.onNodeWithText("🐱").performClick()
        compose.onNodeWithText("Стикеры").performClick()
        compose.onNodeWithText("Dogs").performClick()
        compose.onNodeWithText("🐕").performClick()
        assertEquals(listOf("emoji 😂", "emoji 🐱", "sticker 🐕"), picked)
    }

    @Test
    fun in_the_story_editor_a_sticker_goes_to_the_branded_handler() {
        val story = mutableListOf<String>()
        // Counts calls to the ordinary sticker handler, which must stay at zero in story mode.
        var sent = 0
        compose.setContent {
            EmojiGifPanel(categories, packs, onEmojiSelect = {}, onStickerSelect = { sent++ }, onGifSelect = {}, onDismiss = {},
                onBrandedEmojiSelect = { story += it }, includeStickersForStory = true)
        }
        compose.onNodeWithText("Стикеры").performClick()
        // The first pack's sticker, reachable without switching packs.
        compose.onNodeWithText("😺").performClick()
        assertEquals(listOf("😺"), story)
        assertEquals(0, sent)
    }
}
