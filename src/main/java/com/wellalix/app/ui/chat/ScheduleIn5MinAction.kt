/*
 * A no-argument action that passes the chat screen's scope, view model, input, snackbar, picker,
 * attach-menu and reply state to scheduleIn with a fixed value of 5L.
 */
package com.wellalix.app.ui.chat

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.wellalix.app.data.model.MessageDto
import kotlin.jvm.internal.Lambda
import kotlinx.coroutines.CoroutineScope

internal class ScheduleIn5MinAction(
    private val scope: CoroutineScope,
    private val viewModel: ChatViewModel,
    private val inputTextState: MutableState<String>,
    private val snackbarHostState: SnackbarHostState,
    private val showSchedulePickerState: MutableState<Boolean>,
    private val showAttachMenuState: MutableState<Boolean>,
    private val replyingToState: MutableState<MessageDto?>,
) : Lambda<Unit>(0), Function0<Unit> {
    override fun invoke() {
        // The only difference from ScheduleIn60MinAction is this last argument, 5L.
        scheduleIn(scope, viewModel, inputTextState, snackbarHostState, showSchedulePickerState, showAttachMenuState, replyingToState, 5L)
    }
}
