/*
 * A no-argument callback that asks the view model to clear one message's APK draft and shows the
 * text it reports back.
 */
package com.wellalix.app.ui.chat

import androidx.compose.material3.SnackbarHostState
import com.wellalix.app.data.model.MessageDto
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ClearApkDraftAction(
    private val viewModel: ChatViewModel,
    private val msg: MessageDto,
    private val scope: CoroutineScope,
    private val snackbarHostState: SnackbarHostState,
) : () -> Unit {
    override fun invoke() {
        // The text is shown in a launched coroutine because showSnackbar suspends; the callback's
        // first argument is ignored.
        viewModel.clearApkDraftFromMessage(msg) { _, text ->
            scope.launch { snackbarHostState.showSnackbar(text) }
        }
    }
}
