/*
 * Sends a Durak invite for the given chat id on the supplied scope, using the API obtained from
 * the Hilt entry point, and reports the outcome in a snackbar.
 */
package com.wellalix.app.ui.chat

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import com.wellalix.app.data.api.ApiErrors
import com.wellalix.app.data.model.DurakInviteRequest
import com.wellalix.app.ui.gallery.GalleryApiEntryPoint
import dagger.hilt.android.EntryPointAccessors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class DurakInviteLambda(
    private val scope: CoroutineScope,
    private val context: Context,
    private val snackbarHostState: SnackbarHostState,
    private val viewModel: ChatViewModel,
) : Function1<Long, Unit> {
    override fun invoke(rematchChatId: Long) {
        scope.launch {
            // runCatching routes any exception from the lookup or the request into the failure
            // branch; on success, a returned message is first inserted into the view model and
            // then the confirmation snackbar is shown.
            runCatching {
                EntryPointAccessors.fromApplication(
                    context.applicationContext,
                    GalleryApiEntryPoint::class.java,
                ).qchatApi().durakInvite(DurakInviteRequest(rematchChatId))
            }
                .onSuccess { invite ->
                    invite.message?.let { viewModel.ingestRemoteMessage(it) }
                    snackbarHostState.showSnackbar("Приглашение в Дурака отправлено")
                }
                .onFailure { snackbarHostState.showSnackbar(ApiErrors.message(it)) }
        }
    }
}
