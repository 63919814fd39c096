/*
 * Builds the sessions empty-state item by passing EmptyHint a lambda drawing EmptySessionsIcon, a
 * "no sessions yet" title, and a subtitle advising to sign out and back in.
 */
package com.wellalix.app.ui.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.EmptySessionsHintContent() {
                EmptyHint(
                    { EmptySessionsIcon() },
                    "Сессий пока нет",
                    subtitle = "После входа здесь появится это устройство. " +
                        "Выйдите и войдите снова, если список пуст.")
            }
