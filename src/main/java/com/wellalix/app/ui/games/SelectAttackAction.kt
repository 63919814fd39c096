/*
 * Records which attack pile the player chose, which a later defend from CardTapAction then uses.
 */
package com.wellalix.app.ui.games

import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.Lambda

internal class SelectAttackAction(
    private val idx: Int,
    private val selectedAttack: MutableState<Int?>,
) : Lambda<Unit>(0), Function0<Unit> {
    override fun invoke() {
        selectedAttack.value = idx
    }
}
