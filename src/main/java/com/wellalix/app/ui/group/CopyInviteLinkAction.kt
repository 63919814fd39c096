/*
 * Copies an invite link to the system clipboard as plain text under the clip label "invite", then
 * shows a confirmation snackbar.
 */
package com.wellalix.app.ui.group

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class CopyInviteLinkAction(
    private val context: Context,
    private val inviteLink: String,
    private val scope: CoroutineScope,
    private val snack: SnackbarHostState,
) : Function0<Unit> {
    override fun invoke() {
        val clipboard =
            context.getSystemService("clipboard") as ClipboardManager
        clipboard.setPrimaryClip(
            ClipData.newPlainText(
                "invite",
                inviteLink,
            ),
        )
        // The snackbar runs in a launched coroutine because showing it suspends until it is
        // dismissed; by then the clipboard write has already completed.
        scope.launch {
            com.wellalix.app.ui.group.ShowInviteCopiedSnackbar(snack)
        }
    }
}
