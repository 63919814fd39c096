/*
 * Callback that sets the shared showInviteSheet state to true; nothing in this class resets it.
 */
package com.wellalix.app.ui.stars

import androidx.compose.runtime.MutableState

class StarsHomeOpenInviteSheet(
    private val showInviteSheet: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showInviteSheet.value = true
    }
}
