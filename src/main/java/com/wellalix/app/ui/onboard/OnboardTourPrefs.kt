/*
 * Records whether the onboarding tour is finished as one boolean in private preferences. needsAuto
 * stays true until markDone has stored the flag.
 */
package com.wellalix.app.ui.onboard

import android.content.Context

object OnboardTourPrefs {
    fun isDone(context: Context): Boolean =
        context.getSharedPreferences("qchat_onboard", Context.MODE_PRIVATE)
            .getBoolean("onboard_v1612_done", false)

    /**
     * apply updates the in-memory preferences at once and writes to disk in the background, so a
     * later isDone already sees true.
     */
    fun markDone(context: Context) {
        context.getSharedPreferences("qchat_onboard", Context.MODE_PRIVATE)
            .edit().putBoolean("onboard_v1612_done", true).apply()
    }

    fun needsAuto(context: Context): Boolean = !isDone(context)
}
