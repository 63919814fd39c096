/*
 * A click handler that builds the share payload for one film and stores it in shared state.
 */
package com.wellalix.app.ui.clips

import androidx.compose.runtime.MutableState

internal class EntertainmentFilmsShareAction(
    private val film: FilmUi,
    private val sharePayload: MutableState<EntSharePayload?>,
) : Function0<Unit> {
    override fun invoke() {
        sharePayload.value = filmSharePayload(film)
    }
}
