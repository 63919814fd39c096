/*
 * Turns an image file into a JPEG in the app cache. Coil's shared loader decodes the source, a
 * drawable that is not a BitmapDrawable is drawn onto a new bitmap, and the bitmap is compressed
 * at quality 92. Any failure or thrown exception gives null, and each call writes a new file.
 */
package com.wellalix.app.media

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import coil.Coil
import coil.request.ImageRequest
import coil.request.SuccessResult
import java.io.File
import java.io.OutputStream

/** Декодирует изображение (в т.ч. HEIC/HEIF) через Coil и сохраняет его как JPEG в кэше. */
object HeicTranscoder {
    suspend fun toJpegFile(context: Context, source: File): File? = kotlin.runCatching {
        val loader = Coil.imageLoader(context)
        // Software bitmaps are needed because compress must read the pixels, and size(2560) limits
        // how large the decoded image gets.
        val request = ImageRequest.Builder(context)
            .data(Uri.fromFile(source))
            .allowHardware(false)
            .size(2560)
            .build()
        // runCatching is inline, so this return exits toJpegFile with null.
        val result = loader.execute(request) as? SuccessResult ?: return null
        val drawable: Drawable = result.drawable ?: return null
        val bitmap = (if (drawable is BitmapDrawable) {
            drawable.bitmap
        } else {
            // Intrinsic sizes are -1 for drawables without a size, which gives a 1×1 bitmap.
            val w = drawable.intrinsicWidth.coerceAtLeast(1)
            val h = drawable.intrinsicHeight.coerceAtLeast(1)
            Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).apply {
                drawable.setBounds(0, 0, w, h)
                drawable.draw(Canvas(this))
            }
        }) ?: return null
        // The name comes from the current time in milliseconds.
        val out = File(context.cacheDir, "heic_${System.currentTimeMillis()}.jpg")
        // use closes the stream even if compress throws, and compress returns false when encoding
        // fails.
        val ok = out.outputStream().use { os: OutputStream ->
            bitmap.compress(Bitmap.CompressFormat.JPEG, 92, os)
        }
        // A failed or zero-length output is deleted, so callers get only a non-empty JPEG or null.
        if (!ok) {
            out.delete()
            null
        } else if (out.length() <= 0L) {
            out.delete()
            null
        } else {
            out
        }
    }.getOrNull()
}
