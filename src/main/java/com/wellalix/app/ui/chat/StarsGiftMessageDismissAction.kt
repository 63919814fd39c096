/*
 * Callable that hides the Stars gift details by clearing the shared showDetail flag.
 */
package com.wellalix.app.ui.chat

import androidx.compose.runtime.MutableState

internal class StarsGiftMessageDismissAction(
    private val showDetail: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showDetail.value = false
    }
}
