/*
 * Packages the state holders an update check needs into a no-argument callback, so the check can
 * be passed wherever a plain () -> Unit is expected.
 */
package com.wellalix.app.ui.settings

import androidx.compose.runtime.MutableState
import com.wellalix.app.data.model.AppVersionDto
import kotlinx.coroutines.CoroutineScope

internal class CheckUpdateAction(
    private val scope: CoroutineScope,
    private val checking: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val status: MutableState<String?>,
    private val viewModel: AboutViewModel,
    private val remote: MutableState<AppVersionDto?>,
) : () -> Unit {
    override fun invoke() {
        // The MutableState objects are the caller's own holders, so anything checkUpdate writes to
        // them reaches the same states the caller reads.
        checkUpdate(scope, checking, error, status, viewModel, remote)
    }
}
