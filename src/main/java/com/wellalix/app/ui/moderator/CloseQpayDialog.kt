/*
 * Sets the shared qpayOpen flag to false when invoked as a callback.
 */
package com.wellalix.app.ui.moderator

import androidx.compose.runtime.MutableState

internal class CloseQpayDialog(private val qpayOpen: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        qpayOpen.value = false
    }
}
