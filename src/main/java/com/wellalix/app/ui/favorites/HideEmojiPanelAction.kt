/*
 * Hides the emoji panel by clearing its shared visibility flag.
 */
package com.wellalix.app.ui.favorites

import androidx.compose.runtime.MutableState

class HideEmojiPanelAction(
    private val showEmojiState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showEmojiState.value = false
    }
}
