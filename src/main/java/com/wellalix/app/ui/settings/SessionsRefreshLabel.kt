/*
 * Row-scoped text label meaning "Refresh", callable only inside a Row-scoped content slot.
 */
package com.wellalix.app.ui.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.SessionsRefreshLabel() { Text("Обновить") }
