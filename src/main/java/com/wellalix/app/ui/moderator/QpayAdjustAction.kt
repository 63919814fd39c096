/*
 * Sends a QPay balance change for one user and reports the outcome. On success it builds a message
 * from the signed delta and the returned balance, then calls reloadSummary on the shared summary.
 * On any thrown failure it reports ApiErrors.message with a fallback text.
 */
package com.wellalix.app.ui.moderator

import android.content.Context
import androidx.compose.runtime.MutableState
import com.wellalix.app.data.api.ApiErrors
import com.wellalix.app.data.api.QchatApi
import com.wellalix.app.data.model.ModQpayBalanceRequest
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonObject

internal class QpayAdjustAction(
    private val api: QchatApi,
    private val userId: Long,
    private val delta: Double,
    private val context: Context,
    private val scope: CoroutineScope,
    private val summary: MutableState<JsonObject?>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(coroutineScope: CoroutineScope) {
        runCatching {
            parseJsonObject(api.moderatorAdjustQpay(userId, ModQpayBalanceRequest(delta)))
        }
            .onSuccess { bodyObj ->
                val balanceRaw = bodyObj.str("balanceUsdt")
                // Uses balanceUsdt as a non-blank string if there is one, and otherwise the string
                // form of its numeric value.
                val balanceLabel = (balanceRaw?.ifBlank { null } ?: bodyObj.num("balanceUsdt").toString())
                // Only positive deltas get an explicit plus, because negatives already print their
                // minus. For example, 5.0 gives "QPay: +5.0 USDT" and -2.5 gives "QPay: -2.5
                // USDT". Either is followed by " · баланс 12.5" unless the label is blank or
                // exactly "0".
                val sign = if (delta > 0.0) "+" else ""
                val extra = if (balanceLabel.isNotBlank() && balanceLabel != "0") {
                    " · баланс $balanceLabel"
                } else {
                    ""
                }
                context.toast("QPay: $sign$delta USDT$extra")
                // Uses the stored scope, not the coroutineScope argument, for the follow-up call.
                reloadSummary(scope, api, userId, summary)
            }
            .onFailure { err ->
                context.toast(ApiErrors.message(err, "Ошибка QPay"))
            }
    }
}
