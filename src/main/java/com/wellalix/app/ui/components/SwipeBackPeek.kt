package com.wellalix.app.ui.components

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import android.view.View
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import com.wellalix.app.notify.ActiveCallTracker

/**
 * Уменьшенный снимок экрана для свайпа «назад».
 * Сначала пробуем PixelCopy с окна активности, иначе рисуем через [View.draw].
 */
object SwipeBackPeek {
    private val bitmapState = mutableStateOf<ImageBitmap?>(null)
    private val mainHandler = Handler(Looper.getMainLooper())

    val bitmap: ImageBitmap?
        get() = bitmapState.value

    fun capture(view: View?) {
        if (view == null) return
        // No snapshot is taken during a live call, and the previous one stays.
        if (ActiveCallTracker.isLiveCall) return
        val target = resolveCaptureTarget(view) ?: return
        val width = target.width
        val height = target.height
        // Views 8px or smaller on either side are skipped.
        if (width <= 8 || height <= 8) return
        val ratio = 0.62f
        // Example: a 1080x2400 view gives a 669x1488 snapshot. coerceAtLeast keeps each side at
        // least 1.
        val bw = (width * ratio).toInt().coerceAtLeast(1)
        val bh = (height * ratio).toInt().coerceAtLeast(1)
        val activity = target.context as? Activity
        val window = activity?.window
        if (window == null || activity == null || activity.isFinishing) {
            syncDrawCapture(target, ratio, bw, bh)
            return
        }
        try {
            // PixelCopy fills a full-size bitmap, which is scaled down afterwards.
            val source = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            PixelCopy.request(
                window,
                source,
                { result ->
                    if (result != PixelCopy.SUCCESS || source.isRecycled) {
                        source.recycle()
                        syncDrawCapture(target, ratio, bw, bh)
                        return@request
                    }
                    mainHandler.post {
                        try {
                            val scaled = Bitmap.createScaledBitmap(source, bw, bh, true)
                            // createScaledBitmap can return the source itself, and recycling it
                            // then would break the result.
                            if (scaled != source) source.recycle()
                            setBitmap(scaled.asImageBitmap())
                        } catch (_: Throwable) {
                            // If scaling fails, the full-size copy is shown instead.
                            setBitmap(source.asImageBitmap())
                        }
                    }
                },
                mainHandler
            )
        } catch (_: Throwable) {
            syncDrawCapture(target, ratio, bw, bh)
        }
    }

    private fun syncDrawCapture(target: View, ratio: Float, bw: Int, bh: Int) {
        try {
            val bitmap = Bitmap.createBitmap(bw, bh, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            // The canvas scale shrinks the full view into the reduced bitmap.
            canvas.scale(ratio, ratio)
            target.draw(canvas)
            setBitmap(bitmap.asImageBitmap())
        } catch (_: Throwable) {
        }
    }

    private fun resolveCaptureTarget(view: View): View? {
        if (view.id == android.R.id.content) return view
        val content = view.rootView?.findViewById<View>(android.R.id.content)
        if (content != null && content.width > 8 && content.height > 8) return content
        // A root view without a usable content child yields no capture.
        if (view == view.rootView) return null
        return view
    }

    fun current(): ImageBitmap? = bitmapState.value

    fun clear() {
        setBitmap(null)
    }

    private fun setBitmap(value: ImageBitmap?) {
        bitmapState.value = value
    }
}
