/*
 * Composable content that draws a Switch checked according to pinned.
 */
package com.wellalix.app.ui.group

import androidx.compose.material3.Switch
import androidx.compose.runtime.Composable

private class PinSwitchContent(
    private val pinned: Boolean,
    private val onPinToggle: () -> Unit
) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        Switch(
            checked = pinned,
            onCheckedChange = { onPinToggle() }
        )
    }
}
