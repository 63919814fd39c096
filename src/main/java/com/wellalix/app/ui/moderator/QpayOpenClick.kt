/*
 * Click handler that refills the qpay delta text with 1, then sets qpayOpenState to true.
 */
package com.wellalix.app.ui.moderator

internal class QpayOpenClick(
    private val qpayDeltaState: androidx.compose.runtime.MutableState<String>,
    private val qpayOpenState: androidx.compose.runtime.MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        qpayDeltaState.value = "1"
        qpayOpenState.value = true
    }
}
