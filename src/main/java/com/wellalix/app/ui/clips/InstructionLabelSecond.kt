package com.wellalix.app.ui.clips

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.wellalix.app.ui.theme.brandAccent

/**
 * Same content as instructionLabelFirst: "Инструкция" in brandAccent inside a RowScope slot.
 */
internal val instructionLabelSecond: @Composable (RowScope.() -> Unit) = { Text("Инструкция", color = brandAccent) }
