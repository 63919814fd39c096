/*
 * Shows the accent-colored "Назад" label; the RowScope receiver means it can be called only inside
 * row content.
 */
package com.wellalix.app.ui.auth

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.wellalix.app.ui.theme.brandAccent

@Composable
internal fun RowScope.ForgotPasswordBackLabel() {
    Text("Назад", color = brandAccent)
}
