/*
 * Callback that sets the shared showDetail state to false when invoked.
 */
package com.wellalix.app.ui.stars

import androidx.compose.runtime.MutableState

class StarsHistoryShowDetailFalse(
    private val showDetail: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showDetail.value = false
    }
}
