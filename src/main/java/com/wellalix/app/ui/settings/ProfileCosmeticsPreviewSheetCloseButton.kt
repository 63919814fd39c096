/*
 * Draws an icon button that calls the stored onDismiss when tapped. Its icon comes from a shared
 * singleton composable lambda, so the button builds no icon of its own.
 */
package com.wellalix.app.ui.settings

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

internal class ProfileCosmeticsPreviewSheetCloseButton(private val onDismiss: () -> Unit) {
    @Composable
    operator fun invoke() {
        IconButton(
            onClick = onDismiss,
            content = `ComposableSingletons$ProfileCosmeticsScreenKt`.INSTANCE.`getLambda_10$app_release`()
        )
    }
}
