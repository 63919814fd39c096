/*
 * Confirms terminate-all by lowering the confirmation flag first, then asking the view model to
 * terminate the other sessions.
 */
package com.wellalix.app.ui.settings

import androidx.compose.runtime.MutableState

internal class TerminateOthersAction(
    private val vm: SessionsViewModel,
    private val confirmTerminateAllState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        confirmTerminateAllState.value = false
        vm.terminateOthers()
    }
}
