/*
 * A callback that only sets the shared showQpayQuick state to false, so repeated calls leave it
 * false.
 */
package com.wellalix.app.ui.main

import androidx.compose.runtime.MutableState

internal class HideQpayQuickAction(
    private val showQpayQuick: MutableState<Boolean>
) : Function0<Unit> {
    override fun invoke() {
        showQpayQuick.value = false
    }
}
