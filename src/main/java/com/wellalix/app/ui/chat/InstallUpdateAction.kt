/*
 * Wraps a request to ChatViewModel to install the update carried by one chat message as a
 * no-argument callback, reporting results through a snackbar.
 */
package com.wellalix.app.ui.chat

import android.app.Activity
import android.content.Context

import androidx.compose.material3.SnackbarHostState

import com.wellalix.app.data.model.MessageDto

import kotlinx.coroutines.CoroutineScope

internal class InstallUpdateAction(
    private val context: Context,
    private val viewModel: ChatViewModel,
    private val msg: MessageDto,
    private val scope: CoroutineScope,
    private val snackbarHostState: SnackbarHostState,
) : () -> Unit {
    override fun invoke() {
        // The Activity argument is null when the context is not an Activity, and each call builds
        // a new TextSnackbarHandler.
        viewModel.installUpdateFromMessage(
            msg.id,
            context,
            context as? Activity,
            null,
            TextSnackbarHandler(scope, snackbarHostState),
        )
    }
}
