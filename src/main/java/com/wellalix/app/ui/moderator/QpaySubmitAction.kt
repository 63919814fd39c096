/*
 * Checks the typed QPay amount, closes the dialog and launches QpayAdjustAction in the given scope
 * with the parsed delta.
 */
package com.wellalix.app.ui.moderator

import android.content.Context
import androidx.compose.runtime.MutableState
import com.wellalix.app.data.api.QchatApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

internal class QpaySubmitAction(
    private val scope: CoroutineScope,
    private val qpayDelta: MutableState<String>,
    private val context: Context,
    private val qpayOpen: MutableState<Boolean>,
    private val api: QchatApi,
    private val userId: Long,
    private val summary: MutableState<JsonObject?>
) : () -> Unit {
    override fun invoke() {
        // Commas become dots, so "1,5" parses as 1.5, while text that does not parse gives null.
        val value = qpayDelta.value.replace(',', '.').toDoubleOrNull()
        if (value == null || value == 0.0) {
            context.toast("Укажите число ≠ 0")
            return
        }
        // The dialog closes only after the value passes the check, so a rejected value leaves it
        // open with the text unchanged.
        qpayOpen.value = false
        scope.launch(block = QpayAdjustAction(api, userId, value, context, scope, summary))
    }
}
