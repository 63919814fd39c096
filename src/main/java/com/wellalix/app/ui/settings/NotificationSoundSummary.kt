/*
 * Composable summary line for the message-sound setting. It reads prefs.value, so it recomposes
 * whenever the prefs state changes.
 */
package com.wellalix.app.ui.settings

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.unit.sp
import com.wellalix.app.call.MessageSounds
import com.wellalix.app.data.local.NotificationPrefs

internal class NotificationSoundSummary(private val prefs: State<NotificationPrefs>) :
    @Composable
    () -> Unit {
    @Composable
    override operator fun invoke() {
        // A custom sound id produces a fixed prefix followed by the title from
        // MessageSounds.titleOf. Any other id shows one fixed text instead.
        Text(
            if (MessageSounds.isCustom(prefs.value.messageSoundId)) {
                "Выбран · " + MessageSounds.titleOf(prefs.value.messageSoundId)
            } else {
                "Из рингтонов телефона"
            },
            fontSize = 13.sp,
        )
    }
}
