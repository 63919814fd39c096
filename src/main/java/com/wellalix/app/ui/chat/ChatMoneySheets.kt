package com.wellalix.app.ui.chat

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.wellalix.app.ui.components.AttachAction
import com.wellalix.app.ui.qpay.QpayDeepLink
import com.wellalix.app.ui.stars.StarsQuickGiftSheet
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The attach sheet's wallet actions that live in the QPay tab: "my checks", a transfer (to the
 * chat's peer) and the wallet itself; the main shell opens the tab on the deep link.
 */
internal fun openQpayFromChat(action: AttachAction, peerUserId: Long?) {
    when (action) {
        AttachAction.QpayChecks -> QpayDeepLink.set(tab = "checks", requestOpen = true)
        AttachAction.QpayTransfer -> QpayDeepLink.set(tab = "transfer", peer = peerUserId?.toString(), requestOpen = true)
        else -> QpayDeepLink.set(requestOpen = true)
    }
}

/**
 * The attach sheet's money actions that stay in the chat, by [sheet]: a payment request and a new
 * check (QpayRequestPaymentDialog, sent as QPay cards; [onCheckResult] tells the check's result) and a stars
 * gift to the chat's peer.
 */
@Composable
internal fun ChatMoneySheets(
    sheet: MutableState<AttachAction?>,
    viewModel: ChatViewModel,
    scope: CoroutineScope,
    peerUserId: State<Long?>,
    peerName: State<String?>,
    peerUsername: State<String?>,
    peerAvatarUrl: State<String?>,
    peerAvatarFrame: State<String?>,
    onCheckResult: (Boolean, String) -> Unit,
) {
    val close = { sheet.value = null }
    when (sheet.value) {
        AttachAction.QpayRequest -> QpayRequestPaymentDialog(onDismiss = close, onSubmit = { amount, currency, note ->
            close()
            scope.launch { viewModel.sendQpayCard(QpayMessageParser.buildRequestBody(amount, currency, note)) }
        })
        AttachAction.QpayCreateCheck -> QpayRequestPaymentDialog(
            onDismiss = close,
            onSubmit = { amount, currency, note ->
                close()
                scope.launch {
                    viewModel.sendQpayCheck(amount, currency, note, onCheckResult)
                }
            },
            title = "Создать чек",
            submitLabel = "Создать",
        )
        AttachAction.StarsGift -> StarsQuickGiftSheet(
            viewModel.api, peerUserId.value, peerName.value, peerUsername.value, peerAvatarUrl.value, peerAvatarFrame.value,
            onDismiss = close,
        )
        else -> Unit
    }
}
