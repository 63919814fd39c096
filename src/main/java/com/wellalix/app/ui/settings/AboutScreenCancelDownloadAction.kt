/*
 * Adapts cancelling the update download into a no-argument callback that passes the held context
 * to updateManager.cancelDownload.
 */
package com.wellalix.app.ui.settings

import android.content.Context

internal class CancelDownloadAction(
    private val viewModel: AboutViewModel,
    private val context: Context,
) : () -> Unit {
    override fun invoke() {
        viewModel.updateManager.cancelDownload(context)
    }
}
