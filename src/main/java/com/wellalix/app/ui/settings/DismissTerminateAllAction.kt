/*
 * Resets the terminate-all confirmation flag to false, dismissing it without calling the view
 * model.
 */
package com.wellalix.app.ui.settings

import androidx.compose.runtime.MutableState

internal class DismissTerminateAllAction(
    private val confirmTerminateAllState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        confirmTerminateAllState.value = false
    }
}
