/*
 * Asks the API to clear one user's sanction. On success it shows a toast and refetches the
 * sanction list into sanctionsMs. On failure it shows the error message, or a fallback text when
 * the message is null.
 */
package com.wellalix.app.ui.moderator

import android.content.Context

import androidx.compose.runtime.MutableState

import com.wellalix.app.data.api.QchatApi

import kotlinx.serialization.json.JsonObject

internal suspend fun clearSanctionAndReload(
    api: QchatApi,
    userId: Long,
    ctx: Context,
    sanctionsMs: MutableState<List<JsonObject>>,
) {
    runCatching { api.moderatorClearSanction(userId) }
        .onSuccess {
            moderatorPanelScreenToast(ctx, "Снято")
            // A failed refetch is swallowed and leaves the old list in place, while the clear
            // still counts as done.
            runCatching {
                parseJsonArray(api.moderatorSanctions()).decodeObjectList()
            }.onSuccess { sanctionsMs.value = it }
        }
        .onFailure { e ->
            moderatorPanelScreenToast(ctx, e.message ?: "Ошибка")
        }
}
