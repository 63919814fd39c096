/*
 * Marks Qpay as the method awaiting confirmation, replacing any earlier selection.
 */
package com.wellalix.app.ui.stars

import androidx.compose.runtime.MutableState

internal class StarsPayMethodSelectQpay(
    private val pendingConfirm: MutableState<StarsPayMethodKind?>,
) : () -> Unit {
    override fun invoke() {
        pendingConfirm.value = StarsPayMethodKind.Qpay
    }
}
