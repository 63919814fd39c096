/*
 * Composable trailing check mark in the brand accent. It appears only when the notification prefs
 * hold a custom message sound; otherwise it emits nothing.
 */
package com.wellalix.app.ui.settings

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.wellalix.app.call.MessageSounds
import com.wellalix.app.data.local.NotificationPrefs
import com.wellalix.app.ui.theme.brandAccent

internal class NotificationSoundCheckIcon(private val prefs: State<NotificationPrefs>) :
    @Composable
    () -> Unit {
    @Composable
    override operator fun invoke() {
        // prefs.value is read during composition, so a change to the prefs state recomposes this
        // and shows or hides the icon.
        if (MessageSounds.isCustom(prefs.value.messageSoundId)) {
            Icon(
                Icons.Default.Check,
                contentDescription = null,
                tint = brandAccent,
            )
        }
    }
}
