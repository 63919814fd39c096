/*
 * Turns a finished download into an install attempt. Each time the callback runs, it reads the
 * current download state and hands the APK path and the optional activity to
 * updateManager.installFromPath. If the result is not ok, it writes a message into the shared
 * error state.
 */
package com.wellalix.app.ui.settings

import android.app.Activity
import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.wellalix.app.update.UpdateDownloadUiState

internal class InstallAction(
    private val viewModel: AboutViewModel,
    private val context: Context,
    private val activity: Activity?,
    private val downloadState: State<UpdateDownloadUiState>,
    private val error: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // The cast throws ClassCastException unless the state is Ready when clicked, so the
        // callback may only be reachable once a download has completed.
        val ready = downloadState.value as UpdateDownloadUiState.Ready
        val r = viewModel.updateManager.installFromPath(
            context,
            ready.apkPath,
            activity,
        )
        if (!r.ok) {
            // A failure that carries no message falls back to a Russian prompt asking the user to
            // allow installation and tap again.
            error.value = r.error ?: "Разрешите установку, затем нажмите снова"
        }
    }
}
