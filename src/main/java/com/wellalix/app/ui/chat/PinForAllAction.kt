/*
 * Pins the captured message by calling pinMessage with true, then shows a confirmation snackbar.
 */
package com.wellalix.app.ui.chat

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.wellalix.app.data.model.MessageDto
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** «Закрепить для всех». */
@Suppress("FunctionName")
internal class PinForAllAction(
    private val viewModel: ChatViewModel,
    private val pinMsg: MessageDto,
    private val scope: CoroutineScope,
    private val pinChoiceMessage: MutableState<MessageDto?>,
    private val snackbarHostState: SnackbarHostState
) : () -> Unit {
    override fun invoke() {
        // Clearing the choice first does not affect the request, since the id comes from the
        // captured pinMsg.
        pinChoiceMessage.value = null
        viewModel.pinMessage(pinMsg.id, true)
        // No result from pinMessage is checked before the snackbar is shown.
        scope.launch { snackbarHostState.showSnackbar("Закреплено для всех") }
    }
}
