package com.wellalix.app.ui.settings

import androidx.compose.runtime.Composable
import com.wellalix.app.ui.components.TelegramProfileActions

internal class ProfileCosmeticsPreviewSheetTelegramActions(private val onDismiss: () -> Unit) {
    @Composable
    operator fun invoke() {
        // Only the first slot dismisses; the other handlers are no-ops, two slots are null, and
        // the flag is true.
        TelegramProfileActions(
            onDismiss,
            ProfileCosmeticsPreviewSheetNoop5_1,
            ProfileCosmeticsPreviewSheetNoop5_2,
            ProfileCosmeticsPreviewSheetNoop5_3,
            "Без звука", ProfileCosmeticsPreviewSheetNoop5_4, null, null, true
        )
    }
}
