package com.wellalix.app.ui.clips

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.wellalix.app.ui.theme.brandAccent

/**
 * RowScope slot content; color comes from brandAccent, not the Material color scheme.
 */
internal val instructionLabelFirst: @Composable (RowScope.() -> Unit) = { Text("Инструкция", color = brandAccent) }
