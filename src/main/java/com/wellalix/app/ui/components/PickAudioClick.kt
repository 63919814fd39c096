/*
 * Click handler that launches the audio picker unless an upload is running.
 */
package com.wellalix.app.ui.components

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher

internal class PickAudioClick(
    private val uploading: Boolean,
    private val pickAudio: ManagedActivityResultLauncher<Array<String>, Uri?>,
) : () -> Unit {
    override fun invoke() {
        // The uploading flag is fixed when the instance is built.
        if (!uploading) launchAudioPicker(pickAudio)
    }
}
