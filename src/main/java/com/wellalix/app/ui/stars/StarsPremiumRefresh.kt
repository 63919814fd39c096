/*
 * Refreshes stars screen state from the API: the profile always, the ledger only while the History
 * tab is selected; any request failure is dropped without notice.
 */
package com.wellalix.app.ui.stars

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.wellalix.app.data.api.QchatApi
import com.wellalix.app.data.model.StarsLedgerItemDto
import com.wellalix.app.data.model.StarsMeDto

internal suspend fun refreshStars(
    api: QchatApi,
    context: Context,
    meState: MutableState<StarsMeDto?>,
    tab: MutableState<StarsTab>,
    ledgerState: MutableState<List<StarsLedgerItemDto>?>,
) {
    // Failure here skips the toast but still lets the ledger fetch run.
    val meResult = runCatching { api.getStarsMe() }
    meResult.onSuccess {
        applyMe(meState, it)
        Toast.makeText(context, "Обновлено", Toast.LENGTH_SHORT).show()
    }
    if (tab.value == StarsTab.History) {
        runCatching { api.getStarsLedger(40) }
            .onSuccess {
                // A null list becomes empty; null entries are dropped.
                val items = it.items.orEmpty().filterNotNull()
                ledgerState.value = items
                StarsBalanceStore.setLedger(items)
            }
    }
}
