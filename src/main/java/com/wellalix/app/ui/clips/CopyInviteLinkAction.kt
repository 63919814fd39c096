/*
 * Copies the invite link from the current ClipsUiState to the system clipboard and confirms with a
 * toast through ClipsViewModel.
 */
package com.wellalix.app.ui.clips

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context

import androidx.compose.runtime.State

internal class CopyInviteLinkAction(
    private val context: Context,
    private val viewModel: ClipsViewModel,
    private val state: State<ClipsUiState>,
) : () -> Unit {
    override fun invoke() {
        // The state is read on each call, so the action sees the latest link rather than the one
        // present when it was built.
        val url = state.value.inviteLink
        // A blank link counts as not loaded: nothing is copied, and the toast shows inviteError if
        // set, otherwise a fallback message.
        if (url.isNotBlank()) {
            val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            cm.setPrimaryClip(ClipData.newPlainText("invite", url))
            viewModel.showToast("Ссылка скопирована")
        } else {
            viewModel.showToast(state.value.inviteError ?: "Ссылка ещё не загрузилась")
        }
    }
}
