/*
 * Callback that sets the call member picker state to false, hiding it.
 */
package com.wellalix.app.ui.chat

import androidx.compose.runtime.MutableState

internal class HideCallMemberPicker(
    private val showCallMemberPicker: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showCallMemberPicker.value = false
    }
}
