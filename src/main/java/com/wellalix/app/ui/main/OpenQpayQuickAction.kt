/*
 * A callback that first sets showQpayQuick to false and then sets the tab state to "QPAY", without
 * calling QpayDeepLink.
 */
package com.wellalix.app.ui.main

import androidx.compose.runtime.MutableState

internal class OpenQpayQuickAction(
    private val showQpayQuick: MutableState<Boolean>,
    private val tab: MutableState<String>
) : Function0<Unit> {
    override fun invoke() {
        showQpayQuick.value = false
        tab.value = "QPAY"
    }
}
