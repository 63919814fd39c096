/*
 * Composable lambda with no receiver that shows a fixed Russian placeholder asking for
 * announcement text, ending in an ellipsis.
 */
package com.wellalix.app.ui.moderator

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val announceTextPlaceholder: @Composable () -> Unit = {
                        Text(
                            "Текст красивого объявления…"
                        )
                    }
