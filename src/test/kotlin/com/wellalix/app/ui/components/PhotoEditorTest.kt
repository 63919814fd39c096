/*
 * Drives the photo editor dialog that runs before a photo is sent, with native Robolectric
 * graphics so the edited output can be decoded. Each test first waits until the rotate tool is
 * enabled, which it takes as the sign that the image has loaded. The main test rotates, opens the
 * crop frame, types a caption padded with spaces, sends, and checks the caption, the view-once
 * flag and the output size. The others check that a blank text adds no draggable layer while a
 * written one does, and that an unreadable file shows an error and leaves send disabled.
 */
package com.wellalix.app.ui.components

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** The photo editor opened before a photo is sent (job CH20). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PhotoEditorTest {
    @get:Rule
    val compose = createComposeRule()

    private val context = ApplicationProvider.getApplicationContext<Context>()

    /**
     * Writes a solid blue w by h PNG to a fixed name, overwriting any earlier one, and returns its
     * file Uri.
     */
    private fun photo(w: Int, h: Int): Uri {
        val file = File(context.cacheDir, "edit.png")
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }
        file.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return Uri.fromFile(file)
    }

    /**
     * Polls for a node with the rotate label that is also enabled, failing after 5000 ms; the
     * label being present but disabled does not count.
     */
    private fun waitLoaded() = compose.waitUntil(5_000) {
        compose.onAllNodes(hasText("Поворот") and isEnabled()).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun `CH20 turns and crops a photo and sends it with its caption`() {
        // Holds the Uri, caption and view-once flag passed to onSend.
        var sent: Triple<Uri, String?, Boolean>? = null
        compose.setContent {
            PhotoEditorDialog(photo(300, 200), onDismiss = {}, onSend = { u, c, v -> sent = Triple(u, c, v) })
        }
        waitLoaded()
        compose.onNodeWithText("Поворот").performClick()
        compose.onNodeWithText("Обрезка").performClick()
        // onNode requires exactly one editable node, which at this point is the caption field.
        compose.onNode(hasSetTextAction()).performTextInput("  At sea ")
        compose.onNodeWithContentDescription("Отправить").performClick()
        compose.waitUntil(5_000) { sent != null }
        val (uri, caption, viewOnce) = sent!!
        // The caption is trimmed: "  At sea " becomes "At sea".
        assertEquals("At sea", caption)
        assertFalse(viewOnce)
        // Turned to 200 x 300, then the open frame (8% in on each side) was applied on send.
        val out = BitmapFactory.decodeFile(uri.path)
        // Worked numbers: the turn makes 300 by 200 into 200 by 300, and keeping 84 percent of
        // each side gives 168 by 252; each range allows two pixels either way for rounding.
        assertTrue(out.width in 166..170 && out.height in 250..254)
    }

    @Test
    fun a_blank_text_adds_no_layer_and_a_written_one_does() {
        compose.setContent { PhotoEditorDialog(photo(120, 120), onDismiss = {}, onSend = { _, _, _ -> }) }
        waitLoaded()
        compose.onNodeWithText("Текст").performClick()
        // Adding with nothing typed must not create a layer.
        compose.onNodeWithText("Добавить").performClick()
        // The drag hint appears only when a text layer exists, so finding no hint means no layer
        // was added.
        compose.onAllNodesWithText("Перетащите текст пальцем").fetchSemanticsNodes().let { assertTrue(it.isEmpty()) }
        compose.onNodeWithText("Текст").performClick()
        // Several editable fields may match now; the last one is used as the text tool's input
        // rather than the caption.
        compose.onAllNodes(hasSetTextAction()).onLast().performTextInput("Hi")
        compose.onNodeWithText("Добавить").performClick()
        compose.onNodeWithText("Перетащите текст пальцем").assertExists()
    }

    @Test
    fun a_file_that_is_no_image_shows_an_error_and_cannot_be_sent() {
        val file = File(context.cacheDir, "broken.jpg").apply { writeText("not an image") }
        compose.setContent { PhotoEditorDialog(Uri.fromFile(file), onDismiss = {}, onSend = { _, _, _ -> }) }
        // Loading fails asynchronously, so the test polls for the error text instead of asserting
        // once.
        compose.waitUntil(5_000) { compose.onAllNodesWithText("Не удалось открыть фото").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("Отправить").assertIsNotEnabled()
    }
}
