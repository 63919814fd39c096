/*
 * A callback that sets showQpayQuick to false, passes "scan" to QpayDeepLink.set, adds one to
 * qpayReloadKey so it changes on every call, and finally sets the tab to "QPAY".
 */
package com.wellalix.app.ui.main

import androidx.compose.runtime.MutableState
import com.wellalix.app.ui.qpay.QpayDeepLink

internal class QpayScanQuickAction(
    private val showQpayQuick: MutableState<Boolean>,
    private val qpayReloadKey: MutableState<Int>,
    private val tab: MutableState<String>
) : Function0<Unit> {
    override fun invoke() {
        showQpayQuick.value = false
        QpayDeepLink.set("scan")
        qpayReloadKey.value = qpayReloadKey.value + 1
        tab.value = "QPAY"
    }
}
