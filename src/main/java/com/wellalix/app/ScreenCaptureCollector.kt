/*
 * Turns each flow signal into a system screen-capture consent prompt.
 */
package com.wellalix.app

import android.content.Context
import android.media.projection.MediaProjectionManager

import kotlinx.coroutines.flow.FlowCollector

/**
 * Requests the system screen-capture consent.
 */
internal class ScreenCaptureCollector(private val activity: MainActivity) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        val mgr = activity.getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
        // The projection manager builds the consent intent; the activity's launcher shows it and
        // receives the answer.
        activity.screenCaptureLauncher.launch(mgr.createScreenCaptureIntent())
    }
}
