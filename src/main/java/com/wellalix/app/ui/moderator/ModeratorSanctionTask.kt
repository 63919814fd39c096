/*
 * Sends one sanction for a user and reports the outcome as a toast. User and days are fixed at
 * construction. Type and reason are read from their states only when run executes.
 */
package com.wellalix.app.ui.moderator

import android.content.Context
import androidx.compose.runtime.MutableState
import com.wellalix.app.data.api.QchatApi
import com.wellalix.app.data.model.ModSanctionRequest
import com.wellalix.app.data.model.UserDto

internal class ModeratorSanctionTask(
    private val api: QchatApi,
    private val user: UserDto,
    private val days: Int,
    private val sanctionType: MutableState<String>,
    private val sanctionReason: MutableState<String>,
    private val context: Context,
    private val sanctionTarget: MutableState<UserDto?>,
) {
    suspend fun run() {
        val result = runCatching {
            api.moderatorSanction(
                user.id,
                ModSanctionRequest(
                    type = getSanctionType(sanctionType),
                    days = days,
                    reason = getSanctionReason(sanctionReason),
                ),
            )
        }
        // Success and failure each show a toast. A null exception message falls back to a generic
        // text.
        result
            .onSuccess { toast(context, "Готово") }
            .onFailure { toast(context, it.message ?: "Ошибка") }
        // The target is cleared after either outcome, so it resets even when the request failed.
        setSanctionTarget(sanctionTarget, null)
    }
}
