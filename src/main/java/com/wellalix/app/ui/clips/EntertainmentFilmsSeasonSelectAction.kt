/*
 * A click handler that makes its captured season the selected one by writing it into shared state.
 */
package com.wellalix.app.ui.clips

import androidx.compose.runtime.MutableState

internal class EntertainmentFilmsSeasonSelectAction(
    private val season: Int,
    private val seasonSel: MutableState<Int>,
) : Function0<Unit> {
    override fun invoke() {
        seasonSel.value = season
    }
}
