/*
 * Turns a video publish outcome into Compose state updates: success closes the video editor and
 * sets a success title, while failure stores the message as the error.
 */
package com.wellalix.app.ui.stories

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class CreateStoryPublishResultCallback(
    private val videoPublishPct: MutableIntState,
    private val showVideoEditor: MutableState<Boolean>,
    private val successTitle: MutableState<String?>,
    private val error: MutableState<String?>,
    ) : (Boolean, String) -> Unit {
        override fun invoke(success: Boolean, msg: String) {
            // Progress becomes 100 on success and -1 on failure, so the -1 value tells the two
            // outcomes apart.
            videoPublishPct.intValue = if (success) 100 else -1
            if (success) {
                showVideoEditor.value = false
                successTitle.value = "Видео опубликовано в статус"
            } else {
                error.value = msg
            }
        }
    }
