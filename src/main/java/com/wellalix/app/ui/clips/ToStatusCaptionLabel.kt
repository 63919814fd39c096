/*
 * Renders the plain text "Комментарий (необязательно)" ("Comment (optional)"), with no styling of
 * its own.
 */
package com.wellalix.app.ui.clips

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ToStatusCaptionLabel {

    @Composable
    fun invoke() {
        Text("Комментарий (необязательно)")
    }
}
