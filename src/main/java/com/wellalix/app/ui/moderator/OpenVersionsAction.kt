/*
 * Click handler that forwards the shared version-list states, the API, the scope and toast to
 * openVersions along with its own kind.
 */
package com.wellalix.app.ui.moderator

import androidx.compose.runtime.MutableState
import com.wellalix.app.data.api.QchatApi
import kotlinx.coroutines.CoroutineScope

internal class OpenVersionsAction(
    private val kind: String,
    private val versionPlatform: MutableState<String>,
    private val versionFilter: MutableState<String>,
    private val api: QchatApi,
    private val scope: CoroutineScope,
    private val detailTitle: MutableState<String>,
    private val detailEmpty: MutableState<String>,
    private val detailLoading: MutableState<Boolean>,
    private val detailUsers: MutableState<List<ModDetailUser>>,
    private val toast: (String) -> Unit,
) : () -> Unit {
    override fun invoke() {
        // Текущая платформа на момент нажатия
        val pl = versionPlatform.value
        openVersions(versionPlatform, versionFilter, api, scope, detailTitle, detailEmpty,
            detailLoading, detailUsers, toast, pl, kind)
    }
}
