/*
 * Runs resolveReport for one report in a coroutine of the given scope when invoked, handing it the
 * API together with the toast and reload callbacks.
 */
package com.wellalix.app.ui.moderator

import com.wellalix.app.data.api.QchatApi
import com.wellalix.app.data.model.ModReportDto
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Действие «обработать жалобу» для вкладки жалоб модератора.
 */
internal class ReportResolveAction(
    private val scope: CoroutineScope,
    private val api: QchatApi,
    private val r: ModReportDto,
    private val toast: (String) -> Unit,
    private val onReload: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            // Because this runs inside the launched coroutine, invoke returns before resolveReport
            // finishes.
            resolveReport(api, r, toast, onReload)
        }
    }
}
