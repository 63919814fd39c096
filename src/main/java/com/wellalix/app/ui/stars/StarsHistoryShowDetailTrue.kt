/*
 * Callback that sets the shared showDetail state to true, undoing StarsHistoryShowDetailFalse.
 */
package com.wellalix.app.ui.stars

import androidx.compose.runtime.MutableState

class StarsHistoryShowDetailTrue(
    private val showDetail: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showDetail.value = true
    }
}
