/*
 * Gets the chat API through a Hilt entry point on the application context, then posts a Durak
 * invite and reports the result in a snackbar.
 */
package com.wellalix.app.ui.chat

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import com.wellalix.app.data.api.ApiErrors
import com.wellalix.app.data.model.DurakInviteRequest
import com.wellalix.app.ui.gallery.GalleryApiEntryPoint
import dagger.hilt.android.EntryPointAccessors
import kotlinx.coroutines.CoroutineScope

/** Sends a Durak invite for [rematchChatId], mirrors the returned message into the view model and reports the outcome in a snackbar. */
private suspend fun CoroutineScope.sendDurakInvite(
    ctx: Context,
    rematchChatId: Long,
    snackbarHostState: SnackbarHostState,
    viewModel: com.wellalix.app.ui.chat.ChatViewModel,
) {
    // runCatching also covers the entry point lookup, so a failure there reaches onFailure just
    // like a failed request.
    runCatching {
        val api = EntryPointAccessors
            .fromApplication(ctx.applicationContext, GalleryApiEntryPoint::class.java)
            .qchatApi()
        api.durakInvite(DurakInviteRequest(rematchChatId))
    }.onSuccess { res ->
        res.message?.let { viewModel.ingestRemoteMessage(it) }
        // showSnackbar suspends until the snackbar is dismissed, so this function returns only
        // after the confirmation has gone.
        snackbarHostState.showSnackbar("Приглашение в Дурака отправлено")
    }.onFailure { ex ->
        snackbarHostState.showSnackbar(ApiErrors.message(ex))
    }
}
