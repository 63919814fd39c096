/*
 * Shares the invite link from UI state. A blank link shows a toast with the stored invite error or
 * a fallback text. Otherwise a system chooser opens with a plain-text intent carrying the link and
 * an invite line.
 */
package com.wellalix.app.ui.clips

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.State

internal class ShareInviteAction(
  private val viewModel: ClipsViewModel,
  private val boxScope: BoxScope,
  private val stateDelegate: State<ClipsUiState>,
  private val context: Context,
) : () -> Unit {
  override fun invoke() {
    val link = stateDelegate.value.inviteLink
    if (link.isBlank()) {
      viewModel.showToast(stateDelegate.value.inviteError ?: "Ссылка ещё не загрузилась")
      return
    }
    val send =
      Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        putExtra(Intent.EXTRA_TEXT, "$link\n\nПрисоединяйся ко мне в Qchat")
      }
    // If the chooser fails to start, the exception is caught and the tap has no effect.
    runCatching {
      context.startActivity(Intent.createChooser(send, "Пригласить друга"))
    }
  }
}
