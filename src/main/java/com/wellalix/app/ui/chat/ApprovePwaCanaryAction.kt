/*
 * Function object that, when invoked, passes its bound message to
 * ChatViewModel.approvePwaCanaryFromMessage and reports the outcome through a snackbar.
 */
package com.wellalix.app.ui.chat

import androidx.compose.material3.SnackbarHostState
import com.wellalix.app.data.model.MessageDto
import kotlinx.coroutines.CoroutineScope

class ApprovePwaCanaryAction(
    private val viewModel: ChatViewModel,
    private val msg: MessageDto,
    private val scope: CoroutineScope,
    private val snackbarHostState: SnackbarHostState
) : (() -> Unit) {
    override fun invoke() {
        // A fresh callback is built on each call, carrying the same scope and snackbar host.
        viewModel.approvePwaCanaryFromMessage(msg, ApprovePwaCanaryCallback(scope, snackbarHostState))
    }
}
