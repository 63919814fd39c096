/*
 * Click handler that launches a coroutine to clear a user's sanction through the moderator API,
 * then toasts either a short confirmation or the API error text.
 */
package com.wellalix.app.ui.moderator

import com.wellalix.app.data.api.ApiErrors
import kotlinx.coroutines.launch

internal class ClearSanctionClick(
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val api: com.wellalix.app.data.api.QchatApi,
    private val userId: Long,
    private val context: android.content.Context,
    private val summaryState: androidx.compose.runtime.MutableState<kotlinx.serialization.json.JsonObject?>,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            runCatching { api.moderatorClearSanction(userId) }
                .onSuccess {
                    toast(context, "Снято")
                    // Runs only after the call succeeds, so a failed request leaves summaryState
                    // untouched here.
                    reloadSummary(scope, api, userId, summaryState)
                }
                .onFailure { toast(context, ApiErrors.message(it, "Ошибка")) }
        }
    }
}
