/*
 * Sends a "ban" sanction with the value 7 and reason "Жалоба" for the stored id when invoked as a
 * parameterless function, then reports the outcome through the toast callback.
 */
package com.wellalix.app.ui.moderator

import com.wellalix.app.data.api.QchatApi
import com.wellalix.app.data.model.ModSanctionRequest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Действие «бан на 7» по жалобе для вкладки жалоб модератора.
 */
internal class BanReportAction(
    private val scope: CoroutineScope,
    private val api: QchatApi,
    private val muteId: Long,
    private val toast: (String) -> Unit,
) : () -> Unit {
    override fun invoke() {
        // The request runs in a coroutine of the caller's scope, so invoke returns at once.
        scope.launch {
            // runCatching turns any exception into a toast with its message, or "Ошибка" when the
            // message is null.
            runCatching {
                api.moderatorSanction(
                    muteId,
                    ModSanctionRequest("ban", 7, "Жалоба"),
                )
            }.onSuccess { toast("Бан") }.onFailure { toast(it.message ?: "Ошибка") }
        }
    }
}
