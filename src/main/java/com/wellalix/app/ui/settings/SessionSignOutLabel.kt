/*
 * Red label reading "Sign out" for a per-session action; it is a RowScope extension, so it can
 * only be called inside a Row-scoped content slot.
 */
package com.wellalix.app.ui.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.SessionSignOutLabel() {
                                Text("Выйти",
                                    color = MaterialTheme.colorScheme.error)
                            }
