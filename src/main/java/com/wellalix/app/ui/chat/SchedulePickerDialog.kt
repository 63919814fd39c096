package com.wellalix.app.ui.chat

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.wellalix.app.data.model.MessageDto
import kotlinx.coroutines.CoroutineScope

/**
 * The attachment sheet's "Отложенное сообщение" (CH16): the composer's text goes out in 5 minutes,
 * an hour or a day through the screen's schedule actions; dismissing keeps the text.
 */
@Composable
internal fun SchedulePickerDialog(
    scope: CoroutineScope,
    viewModel: ChatViewModel,
    inputText: MutableState<String>,
    snackbarHostState: SnackbarHostState,
    showSchedulePicker: MutableState<Boolean>,
    showAttachMenu: MutableState<Boolean>,
    replyingTo: MutableState<MessageDto?>,
) {
    if (!showSchedulePicker.value) return
    AlertDialog(
        onDismissRequest = HideSchedulePickerAction(showSchedulePicker),
        title = { Text("Отправить позже") },
        text = {
            Column {
                TextButton(onClick = ScheduleIn5MinAction(scope, viewModel, inputText, snackbarHostState, showSchedulePicker, showAttachMenu, replyingTo)) { Text("Через 5 минут") }
                TextButton(onClick = ScheduleIn60MinAction(scope, viewModel, inputText, snackbarHostState, showSchedulePicker, showAttachMenu, replyingTo)) { Text("Через час") }
                TextButton(onClick = SendScheduledAction(scope, viewModel, inputText, snackbarHostState, showSchedulePicker, showAttachMenu, replyingTo)) { Text("Завтра") }
            }
        },
        confirmButton = {},
        dismissButton = { TextButton(onClick = HideSchedulePickerAction(showSchedulePicker)) { Text("Отмена") } },
    )
}
