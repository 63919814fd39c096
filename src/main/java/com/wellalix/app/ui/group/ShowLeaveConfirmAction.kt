/*
 * A no-argument action that sets the leave-confirmation flag to true on each call.
 */
package com.wellalix.app.ui.group

import androidx.compose.runtime.MutableState

internal class ShowLeaveConfirmAction(private val showLeaveConfirm: MutableState<Boolean>) :
    () -> Unit {
    override fun invoke() {
        showLeaveConfirm.value = true
    }
}
