/*
 * Drives the avatar crop dialog with native Robolectric graphics, so real PNG files are written,
 * decoded and cropped. One test writes a wide red photo, rotates it, confirms and waits for the
 * onCropped callback, then decodes the returned file and checks that it is square. The other
 * passes a text file with a .png name and expects the dialog's error message instead of a crop.
 */
package com.wellalix.app.ui.components

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** Cropping an avatar or group photo (job M1). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AvatarCropTest {
    @get:Rule
    val compose = createComposeRule()

    /**
     * The application context supplies the cache directory into which both tests write their input
     * files.
     */
    private val context = ApplicationProvider.getApplicationContext<Context>()

    /**
     * Writes a solid red w by h PNG to a fixed name, so each call overwrites the previous file,
     * and returns a file Uri that the dialog can open.
     */
    private fun photo(w: Int, h: Int): Uri {
        val file = File(context.cacheDir, "photo.png")
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
        file.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return Uri.fromFile(file)
    }

    @Test
    fun `M1 crops a photo to a square after a turn`() {
        var cropped: Uri? = null
        // 300 by 200 is not square, so a square result proves a crop took place; after the turn
        // the source is 200 by 300.
        compose.setContent { AvatarCropDialog(uri = photo(300, 200), onDismiss = {}, onCropped = { cropped = it }) }
        compose.waitForIdle()
        compose.onNodeWithContentDescription("Повернуть").performClick()
        compose.onNodeWithText("Готово").performClick()
        // The crop finishes asynchronously; waitUntil polls the captured Uri and fails the test if
        // nothing arrives within 5000 ms.
        compose.waitUntil(5_000) { cropped != null }
        // Decoding by path expects the dialog to return a file Uri; any other Uri makes decodeFile
        // return null and the next assertion fail.
        val out = BitmapFactory.decodeFile(cropped!!.path)
        assertNotNull(out)
        // Only the shape is checked, not a particular output size.
        assertEquals(out.width, out.height)
    }

    @Test
    fun a_file_that_is_no_image_shows_an_error() {
        // The .png name alone does not make the text decodable, so loading fails.
        val file = File(context.cacheDir, "broken.png").apply { writeText("not an image") }
        compose.setContent { AvatarCropDialog(uri = Uri.fromFile(file), onDismiss = {}, onCropped = {}) }
        // The error is asserted right after the UI goes idle, with no polling.
        compose.waitForIdle()
        compose.onNodeWithText("Не удалось открыть фото").assertExists()
    }
}
