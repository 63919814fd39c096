/*
 * Chooses the white join button label: progress text while a join runs, otherwise channel or
 * generic wording.
 */
package com.wellalix.app.ui.chat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color

@Composable
internal fun RowScope.JoinButtonLabel(
    isChannel: Boolean,
    channelJoining: MutableState<Boolean>,
) {
    Text(
        when {
            // Checked first, so the progress text overrides both the channel and the non-channel
            // wording.
            channelJoining.value -> "Подписка…"
            isChannel -> "Подписаться"
            else -> "Присоединиться"
        },
        color = Color.White,
    )
}
