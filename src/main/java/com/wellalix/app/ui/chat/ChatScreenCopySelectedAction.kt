/*
 * Holds the screen's coroutine scope, context, message list, selection, snackbar host and
 * selection-mode state, and on each invoke passes them unchanged to copySelectedMessages.
 */
package com.wellalix.app.ui.chat

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.wellalix.app.data.model.MessageDto
import kotlinx.coroutines.CoroutineScope

internal class ChatScreenCopySelectedAction(
    private val scope: CoroutineScope,
    private val context: Context,
    private val messagesDelegate: State<List<MessageDto>>,
    private val selectedIdsDelegate: MutableState<Set<Long>>,
    private val snackbarHostState: SnackbarHostState,
    private val selectModeDelegate: MutableState<Boolean>,
    private val selectArmUntilMsDelegate: MutableLongState
) : Function0<Unit> {
    override fun invoke() {
        // The delegates are passed as state holders rather than their values, so the call sees the
        // messages and selection current at click time, not those at construction.
        copySelectedMessages(
            scope,
            context,
            messagesDelegate,
            selectedIdsDelegate,
            snackbarHostState,
            selectModeDelegate,
            selectArmUntilMsDelegate
        )
    }
}
