/*
 * Handles the main update button. When newer is set, it downloads rem through startDownload;
 * otherwise it runs the same checkUpdate call as CheckUpdateAction. Both newer and rem are fixed
 * when the action is built, so the branch reflects state at construction, not at click time.
 */
package com.wellalix.app.ui.settings

import android.content.Context
import androidx.compose.runtime.MutableState
import com.wellalix.app.data.model.AppVersionDto
import kotlinx.coroutines.CoroutineScope

internal class UpdateClickAction(
    private val newer: Boolean,
    private val rem: AppVersionDto?,
    private val viewModel: AboutViewModel,
    private val context: Context,
    private val error: MutableState<String?>,
    private val status: MutableState<String?>,
    private val scope: CoroutineScope,
    private val checking: MutableState<Boolean>,
    private val remote: MutableState<AppVersionDto?>,
) : () -> Unit {
    override fun invoke() {
        if (newer) {
            // rem!! throws NullPointerException if newer is true while rem is null, so callers
            // must pass a non-null version whenever newer is set.
            startDownload(viewModel, context, error, status, rem!!)
        } else {
            checkUpdate(scope, checking, error, status, viewModel, remote)
        }
    }
}
