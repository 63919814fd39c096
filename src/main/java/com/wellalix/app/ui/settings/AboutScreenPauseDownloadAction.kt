/*
 * Callback that pauses the update download by passing the held context to
 * updateManager.pauseDownload.
 */
package com.wellalix.app.ui.settings

import android.content.Context

internal class PauseDownloadAction(
    private val viewModel: AboutViewModel,
    private val context: Context,
) : () -> Unit {
    override fun invoke() {
        viewModel.updateManager.pauseDownload(context)
    }
}
