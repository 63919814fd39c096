/*
 * Returns a greeting-send callback; greetingBusy is set before sending and never cleared here,
 * blocking repeats.
 */
package com.wellalix.app.ui.chat

import androidx.compose.runtime.MutableState

internal fun SendGreetingAction(viewModel: ChatViewModel, greetingBusy: MutableState<Boolean>): () -> Unit = {
    if (!greetingBusy.value) {
        greetingBusy.value = true
        viewModel.sendEmptyChatGreeting()
    }
}
