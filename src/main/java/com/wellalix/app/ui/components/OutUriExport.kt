/*
 * Renders the source bitmap with the current strokes and text layers, writes it as a JPEG to the
 * app cache directory and returns a file Uri for it; state is read when export is called.
 */
package com.wellalix.app.ui.components

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.runtime.MutableState
import java.io.File
import java.io.FileOutputStream

internal class OutUriExport(
    private val src: Bitmap,
    private val context: Context,
    private val strokes: MutableState<List<DrawStroke>>,
    private val texts: MutableState<List<TextLayer>>
) {
    fun export(): Uri {
        val edited = composeEditedBitmap(src, strokes.value, texts.value)
        val file = File(context.cacheDir, "edited_${System.currentTimeMillis()}.jpg")
        FileOutputStream(file).use { out -> edited.compress(Bitmap.CompressFormat.JPEG, 92, out) }
        // Recycles only a separate result bitmap, never src.
        if (edited != src) edited.recycle()
        return Uri.fromFile(file)
    }
}
