/*
 * Callback that cancels the update download through updateManager.cancelDownload with the held
 * context, the same call CancelDownloadAction makes.
 */
package com.wellalix.app.ui.settings

import android.content.Context

internal class CancelPausedDownloadAction(
    private val viewModel: AboutViewModel,
    private val context: Context,
) : () -> Unit {
    override fun invoke() {
        viewModel.updateManager.cancelDownload(context)
    }
}
