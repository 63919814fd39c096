/*
 * Steps the tour back through goPrev. It captures only the view, the finale flag and the step,
 * because goPrev takes no context or onDismiss.
 */
package com.wellalix.app.ui.onboard

import android.view.View
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class OnboardTourPrevAction(
    private val view: View,
    private val showFinale: MutableState<Boolean>,
    private val step: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        goPrev(view = view, showFinale = showFinale, step = step)
    }
}
