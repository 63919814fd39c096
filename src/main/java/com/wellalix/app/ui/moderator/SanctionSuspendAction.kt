/*
 * Sends a sanction of the given type and day count for one user, with title and label joined by a
 * space as the request text. On success it passes the same text to context.toast and calls
 * reloadSummary with the stored scope. Any thrown failure is reported with ApiErrors.message and
 * the fallback "Ошибка".
 */
package com.wellalix.app.ui.moderator

import android.content.Context
import androidx.compose.runtime.MutableState
import com.wellalix.app.data.api.ApiErrors
import com.wellalix.app.data.api.QchatApi
import com.wellalix.app.data.model.ModSanctionRequest
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonObject

internal class SanctionSuspendAction(
    private val api: QchatApi,
    private val userId: Long,
    private val type: String,
    private val days: Int,
    private val title: String,
    private val label: String,
    private val context: Context,
    private val scope: CoroutineScope,
    private val summary: MutableState<JsonObject?>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(coroutineScope: CoroutineScope) {
        runCatching {
            // The response value is not read, so success only means the call returned without
            // throwing.
            api.moderatorSanction(
                userId,
                ModSanctionRequest(type, days, "$title $label")
            )
        }
            .onSuccess {
                context.toast("$title $label")
                reloadSummary(scope, api, userId, summary)
            }
            .onFailure { err ->
                context.toast(ApiErrors.message(err, "Ошибка"))
            }
    }
}
