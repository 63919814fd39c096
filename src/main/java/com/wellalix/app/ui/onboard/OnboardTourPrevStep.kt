/*
 * Works like OnboardTourPrevAction: each call runs goPrev with the captured view, showFinale and
 * step, just like the right-swipe branch of OnboardTourDragEnd.
 */
package com.wellalix.app.ui.onboard

import android.view.View
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class OnboardTourPrevStep(
    private val view: View,
    private val showFinale: MutableState<Boolean>,
    private val step: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        goPrev(view = view, showFinale = showFinale, step = step)
    }
}
