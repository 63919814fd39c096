/*
 * Row-scoped label for ending every session except the current one, drawn in the error color to
 * flag a destructive action.
 */
package com.wellalix.app.ui.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.TerminateAllLabel() {
                    Text("Завершить все другие сессии", color = MaterialTheme.colorScheme.error)
                }
