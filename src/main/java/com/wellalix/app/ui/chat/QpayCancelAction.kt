/*
 * Turns the view model's Qpay check cancellation into a function value that takes a message id and
 * ciphertext, then shows the text the view model reports in a snackbar.
 */
package com.wellalix.app.ui.chat

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class QpayCancelAction(
    private val viewModel: ChatViewModel,
    private val scope: CoroutineScope,
    private val snackbarHostState: SnackbarHostState
) : (Long, String) -> Unit {
    override fun invoke(checkMessageId: Long, checkMessageCiphertext: String) {
        viewModel.cancelQpayCheck(checkMessageId, checkMessageCiphertext) { _, text ->
            scope.launch { snackbarHostState.showSnackbar(text) }
        }
    }
}
