/*
 * Warning text stating that a revoked device is signed out at once, and urging revocation if
 * unrecognised.
 */
package com.wellalix.app.ui.settings

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RevokeSessionWarningText() {
    Text("Устройство будет сразу выведено из аккаунта. " +
                "Если это не вы — обязательно завершите.")
}
