/*
 * Fetches moderator reports, decodes each entry with ModJson into ModReportDto and publishes the
 * result to reportsMs.
 */
package com.wellalix.app.ui.moderator

import androidx.compose.runtime.MutableState

import com.wellalix.app.data.api.QchatApi
import com.wellalix.app.data.model.ModReportDto

internal suspend fun loadReports(api: QchatApi, reportsMs: MutableState<List<ModReportDto>>) {
    // A failed request or array parse leaves the current list untouched and shows no error.
    runCatching {
        val arr = parseJsonArray(api.moderatorReports("open", 100))
        // Entries that fail to decode are skipped.
        arr.mapNotNull { el ->
            runCatching { ModJson.decodeFromJsonElement(ModReportDto.serializer(), el) }.getOrNull()
        }
    }.onSuccess { reportsMs.value = it }
}
