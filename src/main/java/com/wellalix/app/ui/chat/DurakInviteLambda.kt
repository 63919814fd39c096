package com.wellalix.app.ui.chat

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class DurakInviteLambda(
    private val scope: CoroutineScope,
    private val context: Context,
    private val snackbarHostState: SnackbarHostState,
    private val viewModel: ChatViewModel,
) : Function1<Long, Unit> {
    override fun invoke(rematchChatId: Long) {
        scope.launch { sendDurakInvite(context, rematchChatId, snackbarHostState, viewModel) }
    }
}
