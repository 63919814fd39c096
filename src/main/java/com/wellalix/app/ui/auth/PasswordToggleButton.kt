/*
 * Trailing icon button that flips the shared showPassword flag. The click lambda is remembered, so
 * it is not rebuilt on every recomposition. The icon content reads the same state.
 */
package com.wellalix.app.ui.auth

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class PasswordToggleButton(
    private val showPassword: MutableState<Boolean>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        IconButton(
            onClick = remember { { showPassword.value = !showPassword.value } },
            content = PasswordVisibilityIcon(showPassword),
        )
    }
}
