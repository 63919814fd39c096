/*
 * Posts body to the chat as a message of type weather. On success, the message the server returns
 * is ingested into the view model. Any thrown error is converted to text by ApiErrors and shown in
 * the snackbar.
 */
package com.wellalix.app.ui.chat

import androidx.compose.material3.SnackbarHostState

import com.wellalix.app.data.api.ApiErrors
import com.wellalix.app.data.api.QchatApi
import com.wellalix.app.data.model.SendMessageRequest

internal suspend fun sendWeatherMessage(
    toolsApi: QchatApi,
    chatId: Long,
    body: String,
    viewModel: ChatViewModel,
    snackbarHostState: SnackbarHostState,
) {
    runCatching {
        toolsApi.sendMessage(
            chatId,
            SendMessageRequest(
                body = body,
                type = "weather",
            ),
        )
    }.onSuccess { sent ->
        viewModel.ingestRemoteMessage(sent)
    }.onFailure { err ->
        snackbarHostState.showSnackbar(ApiErrors.message(err))
    }
}
