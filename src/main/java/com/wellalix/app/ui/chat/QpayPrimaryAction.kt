/*
 * Handles the main button of a payment card, choosing by card kind between claiming a receipt,
 * paying a request, or opening the payment tab's scanner.
 */
package com.wellalix.app.ui.chat

import com.wellalix.app.data.model.MessageDto
import com.wellalix.app.ui.qpay.QpayDeepLink

internal class QpayPrimaryAction(
    private val qpayInfo: QpayCardInfo,
    private val onQpayClaimCheck: ((Long, String) -> Unit)?,
    private val message: MessageDto,
    private val onQpayPayRequest: ((Long, String) -> Unit)?,
    private val onOpenQpayTab: (() -> Unit)?,
) : () -> Unit {
    override fun invoke() {
        // A receipt whose qrc is blank does not claim; it falls through to the scanner branch.
        if (qpayInfo.kind == "receipt" && qpayInfo.qrc.isNotBlank()) {
            onQpayClaimCheck?.invoke(message.id, message.body.orEmpty())
        } else if (qpayInfo.kind == "request") {
            onQpayPayRequest?.invoke(message.id, message.body.orEmpty())
        } else {
            // A blank qrc and a non-positive amount are passed as null, so amount 0 sends no
            // amount while 250 sends "250"; the deep link is stored before the tab opens.
            QpayDeepLink.set(
                tab = "scan",
                qrc = qpayInfo.qrc.takeIf { it.isNotBlank() },
                amount = qpayInfo.amount.takeIf { it > 0 }?.toString(),
                currency = qpayInfo.currency,
                autoSubmit = true,
            )
            onOpenQpayTab?.invoke()
        }
    }
}
