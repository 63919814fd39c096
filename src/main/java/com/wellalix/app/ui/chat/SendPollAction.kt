/*
 * Sends a poll through the view model, then closes the poll dialog.
 */
package com.wellalix.app.ui.chat

import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.Lambda

internal class SendPollAction(
    private val viewModel: ChatViewModel,
    private val filledOptions: List<String>,
    private val pollQuestionState: MutableState<String>,
    private val pollAnonymousState: MutableState<Boolean>,
    private val pollMultipleState: MutableState<Boolean>,
    private val showPollDialogState: MutableState<Boolean>,
) : Lambda<Unit>(0), Function0<Unit> {
    override fun invoke() {
        // The question and both flags are read when invoked, but filledOptions is the list passed
        // in at construction.
        viewModel.sendPoll(
            pollQuestionState.value,
            filledOptions,
            pollAnonymousState.value,
            pollMultipleState.value,
        )
        // The dialog closes once sendPoll returns.
        showPollDialogState.value = false
    }
}
