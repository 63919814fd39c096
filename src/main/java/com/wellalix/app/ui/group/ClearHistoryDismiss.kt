/*
 * Cancel handler for the clear-history dialog; it only hides the dialog and changes nothing else.
 */
package com.wellalix.app.ui.group

import androidx.compose.runtime.MutableState

internal class ClearHistoryDismiss(
    private val showClearConfirm: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showClearConfirm.value = false
    }
}
