package com.wellalix.app.ui.clips

import android.app.Activity
import android.content.pm.ActivityInfo
import androidx.compose.runtime.DisposableEffectResult

/** يعيد اتجاه الشاشة إلى غير المحدد عند الإزالة ما لم يكن العرض أفقياً بملء الشاشة */
class ClipPlayerLayerOrientationReset(
    private val landscapeFullscreen: Boolean,
    private val activity: Activity?,
) : DisposableEffectResult {
    override fun dispose() {
            // While landscape fullscreen is active, the requested orientation is left as it is.
            // Otherwise any lock is cleared, and a null activity does nothing.
            if (!landscapeFullscreen) {
                activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
            }
    }

}
