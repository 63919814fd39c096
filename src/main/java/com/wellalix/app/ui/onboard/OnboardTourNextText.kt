/*
 * Renders the tour's next label in bold light blue.
 */
package com.wellalix.app.ui.onboard

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight

@Composable
internal fun RowScope.OnboardTourNextText(step: MutableIntState) {
    // isLast is checked against STEPS.lastIndex, but both branches below give the same text, so
    // the label looks the same on the final step.
    val isLast = currentStep(step) == STEPS.lastIndex
    Text(
        text = if (isLast) "Далее" else "Далее",
        color = Color(0xFF93C5FD),
        fontWeight = FontWeight.Bold
    )
}
