/*
 * A callback that hides showQpayQuick, passes "topup" to QpayDeepLink.set, increments
 * qpayReloadKey (from 0 to 1 on the first call) and then switches the tab to "QPAY".
 */
package com.wellalix.app.ui.main

import androidx.compose.runtime.MutableState
import com.wellalix.app.ui.qpay.QpayDeepLink

internal class QpayTopUpQuickAction(
    private val showQpayQuick: MutableState<Boolean>,
    private val qpayReloadKey: MutableState<Int>,
    private val tab: MutableState<String>
) : Function0<Unit> {
    override fun invoke() {
        showQpayQuick.value = false
        QpayDeepLink.set("topup")
        qpayReloadKey.value = qpayReloadKey.value + 1
        tab.value = "QPAY"
    }
}
