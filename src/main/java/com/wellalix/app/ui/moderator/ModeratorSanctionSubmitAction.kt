/*
 * Turns the sanction form state into a background request. It reads the chosen user and the day
 * count now, then launches ModeratorSanctionTask on the given scope. Type and reason are passed on
 * as state holders and read inside the task.
 */
package com.wellalix.app.ui.moderator

import android.content.Context
import androidx.compose.runtime.MutableState
import com.wellalix.app.data.api.QchatApi
import com.wellalix.app.data.model.UserDto
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ModeratorSanctionSubmitAction(
    private val scope: CoroutineScope,
    private val sanctionTarget: MutableState<UserDto?>,
    private val sanctionDays: MutableState<String>,
    private val api: QchatApi,
    private val sanctionType: MutableState<String>,
    private val sanctionReason: MutableState<String>,
    private val context: Context,
) : Function0<Unit> {
    override fun invoke() {
        // With no target user, nothing is sent.
        val u = getSanctionTarget(sanctionTarget) ?: return
        // Empty or non-numeric input falls back to 7 days. Numbers are clamped to 0..3650, so
        // "5000" becomes 3650 and "-2" becomes 0.
        val d = getSanctionDays(sanctionDays).toIntOrNull()?.coerceIn(0, 3650) ?: 7
        // invoke returns at once, and the request finishes on the scope.
        scope.launch {
            ModeratorSanctionTask(api, u, d, sanctionType, sanctionReason, context, sanctionTarget).run()
        }
    }
}
