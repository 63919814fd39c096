/*
 * Draws the eye icon for the view-once control and reads the flag on each composition, so the tint
 * follows its current value.
 */
package com.wellalix.app.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color

internal class ViewOnceIcon(
    private val viewOnceDelegate: MutableState<Boolean>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The tint is pure white when the flag is set and light gray otherwise. The content
        // description is a fixed label.
        Icon(
            Icons.Default.Visibility,
            contentDescription = "Однопросмотрное",
            tint = if (readViewOnce(viewOnceDelegate)) Color.White else Color(0xFFDDDDDD),
        )
    }
}
