/*
 * Composable label for the custom-music button: it shows a loading text while the upload flag is
 * true and the custom-music text otherwise.
 */
package com.wellalix.app.ui.stories

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class MusicButtonLabel(
    private val musicUploadingState: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        Text(if (isMusicUploading(musicUploadingState)) "Загрузка…" else "Своя музыка")
    }
}
