/*
 * Ties a screen-on hold to this composable's time in composition.
 */
package com.wellalix.app.ui.call

import android.app.Activity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView

/** Не даём экрану погаснуть, пока открыт экран звонка. */
@Composable
fun KeepCallScreenOn() {
    val view = LocalView.current
    val context = LocalContext.current
    // Keyed on Unit, it runs once; release receives the same view and activity, null for a
    // non-Activity context.
    DisposableEffect(Unit) {
        val activity = context as? Activity
        CallScreenOnHolders.acquire(view, activity)
        onDispose {
            CallScreenOnHolders.release(view, activity)
        }
    }
}
