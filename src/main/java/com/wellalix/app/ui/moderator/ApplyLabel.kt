/*
 * Row-scoped composable lambda that shows the fixed Russian label "Apply" as text.
 */
package com.wellalix.app.ui.moderator

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val applyLabel: @Composable RowScope.() -> Unit = { Text("Применить") }
