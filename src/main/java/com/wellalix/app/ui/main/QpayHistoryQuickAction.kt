/*
 * A callback that hides showQpayQuick, passes "history" to QpayDeepLink.set, raises qpayReloadKey
 * by one (for example 3 becomes 4) and then sets the tab to "QPAY".
 */
package com.wellalix.app.ui.main

import androidx.compose.runtime.MutableState
import com.wellalix.app.ui.qpay.QpayDeepLink

internal class QpayHistoryQuickAction(
    private val showQpayQuick: MutableState<Boolean>,
    private val qpayReloadKey: MutableState<Int>,
    private val tab: MutableState<String>
) : Function0<Unit> {
    override fun invoke() {
        showQpayQuick.value = false
        QpayDeepLink.set("history")
        qpayReloadKey.value = qpayReloadKey.value + 1
        tab.value = "QPAY"
    }
}
