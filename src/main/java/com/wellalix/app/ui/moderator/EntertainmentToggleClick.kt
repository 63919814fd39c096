/*
 * Click handler that flips a user's entertainment flag by sending the opposite of the entOn value
 * captured at construction. It toasts the outcome and, on success, calls reloadSummary.
 */
package com.wellalix.app.ui.moderator

import com.wellalix.app.data.api.ApiErrors
import com.wellalix.app.data.model.ModEntertainmentRequest
import kotlinx.coroutines.launch

internal class EntertainmentToggleClick(
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val entOn: Boolean,
    private val api: com.wellalix.app.data.api.QchatApi,
    private val userId: Long,
    private val context: android.content.Context,
    private val summaryState: androidx.compose.runtime.MutableState<kotlinx.serialization.json.JsonObject?>,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            val result = runCatching {
                api.moderatorSetEntertainment(
                    userId,
                    ModEntertainmentRequest(!entOn),
                )
            }
            result.onSuccess {
                toast(
                    context,
                    if (!entOn) "Развлечения выданы" else "Развлечения забраны",
                )
                reloadSummary(scope, api, userId, summaryState)
            }
            result.onFailure { toast(context, ApiErrors.message(it, "Ошибка")) }
        }
    }
}
