/*
 * Wraps the view model's cancel-update-download call, with its context, as a no-argument callback.
 */
package com.wellalix.app.ui.chat

import android.content.Context

private class CancelUpdateDownloadAction(
    private val viewModel: ChatViewModel,
    private val context: Context,
) : () -> Unit {
    override fun invoke() {
        viewModel.cancelUpdateDownload(context)
    }
}
