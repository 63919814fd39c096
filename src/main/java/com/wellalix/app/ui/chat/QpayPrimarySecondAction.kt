/*
 * Handles the second button of a payment card: it claims a receipt when allowed, otherwise it
 * stores a deep link into the payment tab and opens that tab.
 */
package com.wellalix.app.ui.chat

import com.wellalix.app.data.model.MessageDto
import com.wellalix.app.ui.qpay.QpayDeepLink

internal class QpayPrimarySecondAction(
    private val qpayInfo: QpayCardInfo,
    private val isMine: Boolean,
    private val onQpayClaimCheck: ((Long, String) -> Unit)?,
    private val message: MessageDto,
    private val onOpenQpayTab: (() -> Unit)?,
) : () -> Unit {
    override fun invoke() {
        when {
            // Claiming needs a receipt with a qrc, a status other than claimed or cancelled, and a
            // card the current user did not send.
            qpayInfo.kind == "receipt" && qpayInfo.qrc.isNotBlank() &&
                qpayInfo.status != "claimed" && qpayInfo.status != "cancelled" && !isMine ->
                onQpayClaimCheck?.invoke(message.id, message.body.orEmpty())
            // Any other receipt with a qrc, such as the user's own or an already claimed one,
            // opens the check tab, and also runs the tab callback after the link is set.
            qpayInfo.kind == "receipt" && qpayInfo.qrc.isNotBlank() ->
                QpayDeepLink.set("check", qpayInfo.qrc, autoSubmit = true)
                    .also { onOpenQpayTab?.invoke() }
            else -> {
                // Cards that are not receipts go to the scanner when a qrc exists and to history
                // otherwise.
                val tab = if (qpayInfo.qrc.isNotBlank()) "scan" else "history"
                QpayDeepLink.set(
                    tab,
                    qpayInfo.qrc.takeIf { it.isNotBlank() },
                    autoSubmit = true,
                )
                onOpenQpayTab?.invoke()
            }
        }
    }
}
