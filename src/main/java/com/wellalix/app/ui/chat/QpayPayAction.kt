/*
 * Pays a Qpay request through the view model and shows the reported text in a snackbar. On success
 * it also writes four Compose states for a send-mode money burst.
 */
package com.wellalix.app.ui.chat

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class QpayPayAction(
    private val viewModel: ChatViewModel,
    private val scope: CoroutineScope,
    private val snackbarHostState: SnackbarHostState,
    private val starsGiftBurstKindState: MutableState<ChatBurstKind?>,
    private val starsGiftBurstModeState: MutableState<StarsGiftBurstMode>,
    private val starsGiftBurstAmountState: MutableIntState,
    private val starsGiftBurstTokenState: MutableLongState
) : (Long, String) -> Unit {
    override fun invoke(qpayMessageId: Long, qpayMessageCiphertext: String) {
        viewModel.payQpayRequest(qpayMessageId, qpayMessageCiphertext) { ok, text ->
            scope.launch { snackbarHostState.showSnackbar(text) }
            if (ok) {
                // The amount is parsed from the ciphertext. A message that can't be parsed falls
                // back to 18, and an amount that converts to 0 or below becomes 1.
                val qpayAmount = QpayMessageParser.parse(qpayMessageCiphertext)?.amount?.toInt()?.coerceAtLeast(1) ?: 18
                starsGiftBurstKindState.value = ChatBurstKind.Money
                starsGiftBurstModeState.value = StarsGiftBurstMode.Send
                starsGiftBurstAmountState.intValue = qpayAmount
                // Negating the current time gives the token a new value on each success, even when
                // the kind, mode and amount repeat.
                starsGiftBurstTokenState.longValue = -System.currentTimeMillis()
            }
        }
    }
}
