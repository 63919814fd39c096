/*
 * A click handler, usable as a plain () -> Unit, that flips the film's favourite state and shows
 * one of two messages matching the new state.
 */
package com.wellalix.app.ui.clips

import android.content.Context
import androidx.compose.runtime.MutableState

internal class EntertainmentFilmsFavClick(
    private val context: Context,
    private val d: FilmUi,
    private val onToast: (String) -> Unit,
    private val favTick: MutableState<Int>
) : () -> Unit {

    override fun invoke() {
        val on = context.toggleFilmFav(d)
        // Bumping the shared counter lets composables that read favTick recompose and re-check
        // favourites.
        favTick.value = favTick.value + 1
        onToast(if (on) "\u0412 \u0438\u0437\u0431\u0440\u0430\u043d\u043d\u043e\u043c" else "\u0423\u0431\u0440\u0430\u043d\u043e \u0438\u0437 \u0438\u0437\u0431\u0440\u0430\u043d\u043d\u043e\u0433\u043e")
    }
}
