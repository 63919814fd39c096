package com.wellalix.app.ui.call

import android.app.Activity
import android.view.View
import android.view.WindowManager

/**
 * Counts the call screens that keep the screen on, so the flag is cleared only when the last one
 * leaves (the overlay and a second call surface can overlap).
 */
internal object CallScreenOnHolders {
    private val holders = mutableMapOf<Activity?, Int>()

    fun acquire(view: View, activity: Activity?) {
        val n = (holders[activity] ?: 0) + 1
        holders[activity] = n
        view.keepScreenOn = true
        if (n == 1) activity?.window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    fun release(view: View, activity: Activity?) {
        val n = ((holders[activity] ?: 1) - 1).coerceAtLeast(0)
        if (n == 0) holders.remove(activity) else holders[activity] = n
        view.keepScreenOn = false
        if (n == 0) activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }
}
