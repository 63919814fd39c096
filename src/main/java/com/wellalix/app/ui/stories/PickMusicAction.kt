package com.wellalix.app.ui.stories

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher

internal class PickMusicAction(
    private val pickMusic: ManagedActivityResultLauncher<String, Uri?>,
) : () -> Unit {
    override fun invoke() {
        // The MIME filter limits the picker to audio files of any subtype.
        pickMusic.launch("audio/*")
    }
}
