package com.wellalix.app.ui.clips

import android.app.Activity
import android.content.pm.ActivityInfo
import androidx.compose.runtime.DisposableEffectResult

/** يعيد اتجاه الشاشة إلى غير المحدد عند الإزالة */
class ClipPlayerLayerOrientationRestore(
    private val activity: Activity?,
) : DisposableEffectResult {
    override fun dispose() {
            // Clears the orientation lock on every dispose. A null activity makes this a no-op.
            activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
    }

}
