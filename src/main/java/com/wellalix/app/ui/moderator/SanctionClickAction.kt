/*
 * Click handler for one sanction choice. It resets the sanction-sheet state to null, then launches
 * SanctionSuspendAction in the given scope with the same user, type, days, title and label.
 */
package com.wellalix.app.ui.moderator

import android.content.Context
import androidx.compose.runtime.MutableState
import com.wellalix.app.data.api.QchatApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

internal class SanctionClickAction(
    private val scope: CoroutineScope,
    private val sanctionSheet: MutableState<String?>,
    private val api: QchatApi,
    private val userId: Long,
    private val type: String,
    private val days: Int,
    private val title: String,
    private val label: String,
    private val context: Context,
    private val summary: MutableState<JsonObject?>
) : () -> Unit {
    override fun invoke() {
        // The state is cleared before the request starts, so it is reset even if the request
        // fails.
        sanctionSheet.value = null
        scope.launch(block = SanctionSuspendAction(api, userId, type, days, title, label, context, scope, summary))
    }
}
