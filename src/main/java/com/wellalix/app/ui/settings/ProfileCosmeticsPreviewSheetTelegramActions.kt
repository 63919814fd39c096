/*
 * Draws the profile actions component with the stored dismiss callback. The audio-call,
 * video-call, mute and search arguments get do-nothing objects, so dismissal is the only one that
 * acts.
 */
package com.wellalix.app.ui.settings

import androidx.compose.runtime.Composable
import com.wellalix.app.ui.components.TelegramProfileActions

internal class ProfileCosmeticsPreviewSheetTelegramActions(private val onDismiss: () -> Unit) {
    @Composable
    operator fun invoke() {
        // The arguments are positional, so any reordering must match the component's parameter
        // list.
        TelegramProfileActions(
            onDismiss,
            ProfileCosmeticsPreviewSheetAudioCallNoOp,
            ProfileCosmeticsPreviewSheetVideoCallNoOp,
            ProfileCosmeticsPreviewSheetMuteNoOp,
            "Без звука", ProfileCosmeticsPreviewSheetSearchNoOp, null, null, true
        )
    }
}
