/*
 * Renders the content of the password-reset submit button. It switches between a small white
 * spinner and a bold text label according to a loading flag that it shares with the form and the
 * submit action.
 */
package com.wellalix.app.ui.auth

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

internal class ResetPasswordButtonLabel(
    private val loading: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        // Reading loading.value here subscribes this composable to the flag, so flipping it
        // recomposes the label.
        if (loading.value) {
            CircularProgressIndicator(
                Modifier.size(22.dp),
                color = Color.White,
                strokeWidth = 2.dp,
            )
        } else {
            Text("Сохранить пароль", fontWeight = FontWeight.SemiBold)
        }
    }
}
