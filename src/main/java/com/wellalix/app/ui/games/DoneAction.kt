/*
 * Wraps the "done" move as a no-argument callback that passes the table, API, scope and shared
 * state holders to act, in the same argument order as the other table actions.
 */
package com.wellalix.app.ui.games

import androidx.compose.runtime.MutableState
import com.wellalix.app.data.api.QchatApi
import com.wellalix.app.data.model.DurakStateUi
import kotlin.jvm.internal.Lambda
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonObject

internal class DoneAction(
    private val scope: CoroutineScope,
    private val api: QchatApi,
    private val durakState: DurakStateUi,
    private val raw: MutableState<JsonObject>,
    private val selectedAttack: MutableState<Int?>,
    private val selectedCardId: MutableState<String?>,
    private val error: MutableState<String?>,
) : Lambda<Unit>(0), Function0<Unit> {
    /**
     * Holds no state of its own, so every call sends the same "done" action.
     */
    override fun invoke(): Unit = act(scope, api, durakState, raw, selectedAttack, selectedCardId, error, "done")
}
