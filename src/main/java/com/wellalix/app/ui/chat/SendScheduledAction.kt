/*
 * Schedules the typed message to be sent 24 hours from now and then resets the composer. Blank
 * input only shows a prompt. Otherwise it closes the picker and attach menu, sends the message,
 * clears the input, draft and reply, and confirms with a snackbar.
 */
package com.wellalix.app.ui.chat

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.wellalix.app.data.model.MessageDto
import java.time.Instant
import java.time.temporal.ChronoUnit
import kotlin.jvm.internal.Lambda
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class SendScheduledAction(
    private val scope: CoroutineScope,
    private val viewModel: ChatViewModel,
    private val inputTextState: MutableState<String>,
    private val snackbarHostState: SnackbarHostState,
    private val showSchedulePickerState: MutableState<Boolean>,
    private val showAttachMenuState: MutableState<Boolean>,
    private val replyingToState: MutableState<MessageDto?>,
) : Lambda<Unit>(0), Function0<Unit> {
    override fun invoke() {
        // Empty or whitespace-only text stops here, and the picker and menu stay open.
        if (inputTextState.value.isBlank()) {
            scope.launch { snackbarHostState.showSnackbar("Введите текст") }
            return
        }
        // Instant.toString gives an ISO-8601 UTC time 24 hours from now.
        val inst = Instant.now().plus(24, ChronoUnit.HOURS).toString()
        showSchedulePickerState.value = false
        showAttachMenuState.value = false
        // Text and reply are read before the state is cleared below.
        val itText = inputTextState.value
        val itReply = replyingToState.value
        viewModel.sendMessage(
            itText,
            itReply?.id,
            inst,
        )
        // The input and saved draft are both cleared, so the sent text does not come back as a
        // draft.
        inputTextState.value = ""
        viewModel.saveDraft("")
        replyingToState.value = null
        scope.launch { snackbarHostState.showSnackbar("Сообщение отложено (~24ч)") }
    }
}
