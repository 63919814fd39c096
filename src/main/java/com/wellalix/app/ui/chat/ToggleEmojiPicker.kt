/*
 * Flips the shared show flag on each call, so two calls restore its value.
 */
package com.wellalix.app.ui.chat

import androidx.compose.runtime.MutableState

private class ToggleEmojiPicker(private val show: MutableState<Boolean>) : Function0<Unit> {
    override fun invoke() {
        show.value = !show.value
    }
}
