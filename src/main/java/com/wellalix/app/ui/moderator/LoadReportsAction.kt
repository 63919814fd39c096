/*
 * Returns a no-argument callback that launches loadReports in the given scope, so each call starts
 * a separate fetch that refreshes reportsMs.
 */
package com.wellalix.app.ui.moderator

import androidx.compose.runtime.MutableState

import com.wellalix.app.data.api.QchatApi
import com.wellalix.app.data.model.ModReportDto

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun loadReportsAction(
    scope: CoroutineScope,
    api: QchatApi,
    reportsMs: MutableState<List<ModReportDto>>,
): () -> Unit = {
    scope.launch { loadReports(api, reportsMs) }
}
