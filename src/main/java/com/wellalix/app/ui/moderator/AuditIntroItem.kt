/*
 * Lazy-list item lambda that shows a fixed Russian intro to the moderator action history: closed
 * reports, bans, mutes and broadcasts. It uses small body type and the current theme's
 * onSurfaceVariant color.
 */
package com.wellalix.app.ui.moderator

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val auditIntroItem: @Composable LazyItemScope.() -> Unit = {
                Text(
                    "История действий модераторов: закрытие жалоб, баны, муты, рассылки.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
