/*
 * Shows the tour's back label, grey while currentStep is 0 and light blue once it reports a later
 * step.
 */
package com.wellalix.app.ui.onboard

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.graphics.Color

@Composable
internal fun RowScope.OnboardTourBackText(step: MutableIntState) {
    Text(
        text = "Назад",
        color = Color(if (currentStep(step) > 0) 0xFF93C5FD else 0xFF475569)
    )
}
