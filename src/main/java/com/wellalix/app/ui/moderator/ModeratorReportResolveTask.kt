/*
 * Marks one report as resolved on the server with a fixed status and note. On success it shows a
 * toast and then asks the caller to reload. On failure it only shows the exception message.
 */
package com.wellalix.app.ui.moderator

import com.wellalix.app.data.api.QchatApi
import com.wellalix.app.data.model.ModReportDto
import com.wellalix.app.data.model.ModResolveReportRequest

internal class ModeratorReportResolveTask(
    private val api: QchatApi,
    private val r: ModReportDto,
    private val toast: (String) -> Unit,
    private val onReload: () -> Unit,
) {
    suspend fun run() {
        val result = runCatching {
            api.moderatorResolveReport(
                r.id,
                ModResolveReportRequest(status = "resolved", note = "ok"),
            )
        }
        result
            .onSuccess {
                toast("Закрыто")
                // Reload runs only after a successful resolve, so a failed call leaves the current
                // list as it is.
                onReload()
            }
            .onFailure { toast(it.message ?: "Ошибка") }
    }
}
