/*
 * Handles a tap on a hand card: it marks the card as selected, then sends either an "attack" or a
 * "defend" to act, sharing all state holders with the other table actions.
 */
package com.wellalix.app.ui.games

import androidx.compose.runtime.MutableState
import com.wellalix.app.data.api.QchatApi
import com.wellalix.app.data.model.DurakCardUi
import com.wellalix.app.data.model.DurakStateUi
import kotlin.jvm.internal.Lambda
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonObject

internal class CardTapAction(
    private val card: DurakCardUi,
    private val attackOk: Boolean,
    private val defendIdxs: List<Int>,
    private val selectedCardId: MutableState<String?>,
    private val scope: CoroutineScope,
    private val api: QchatApi,
    private val durakState: DurakStateUi,
    private val raw: MutableState<JsonObject>,
    private val selectedAttack: MutableState<Int?>,
    private val error: MutableState<String?>,
) : Lambda<Unit>(0), Function0<Unit> {
    override fun invoke() {
        // The card is marked selected before the request goes out, so the tap is reflected at once
        // whatever the call returns.
        selectedCardId.value = card.id
        if (attackOk) {
            act(scope, api, durakState, raw, selectedAttack, selectedCardId, error, "attack", cardId = card.id)
            return
        }
        // Defend the selected attack if this card can beat it, otherwise the first one it can
        val attackIdx = selectedAttack.value?.takeIf { it in defendIdxs } ?: defendIdxs.first()
        act(scope, api, durakState, raw, selectedAttack, selectedCardId, error, "defend", cardId = card.id, attackIdx = attackIdx)
    }
}
