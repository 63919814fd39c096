/*
 * Shows the resend button's text in the accent colour, choosing the in-progress wording while the
 * shared resending flag is true and the resend prompt otherwise.
 */
package com.wellalix.app.ui.auth

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.wellalix.app.ui.theme.brandAccent

internal class ResetPasswordResendLabel(
    private val resending: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        Text(
            if (resending.value) "Отправляем…" else "Отправить код ещё раз",
            color = brandAccent,
        )
    }
}
