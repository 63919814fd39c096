/*
 * Click handler for one tour indicator dot: it gives haptic feedback, then jumps straight to step
 * i.
 */
package com.wellalix.app.ui.onboard

import android.view.View
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class OnboardTourDotClick(
    private val i: Int,
    private val view: View,
    private val step: MutableIntState,
    private val showFinale: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        performHaptic(view)
        // The finale flag is cleared as well, so tapping a dot while the finale is showing returns
        // to a regular step.
        setStep(step, i); setShowFinale(showFinale, false)
    }
}
