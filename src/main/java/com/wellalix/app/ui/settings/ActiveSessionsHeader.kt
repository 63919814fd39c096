/*
 * Draws the heading block above the active-sessions list: a semibold title reading "Active
 * sessions" and a smaller secondary-colored note saying the list shows which devices are signed in
 * and that ending a session removes a device immediately.
 */
package com.wellalix.app.ui.settings

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun LazyItemScope.ActiveSessionsHeader() {
                // Top padding of 12dp separates the title from the list item above it, while only
                // 4dp below keeps it close to its note.
                Text("Активные сессии", fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.titleMedium,
                    modifier = Modifier.padding(top = 12.dp, bottom = 4.dp))
                Text(
                    "Здесь видно, с каких устройств вы вошли. " +
                        "Завершение сессии сразу выкидывает устройство.",
                    color = MaterialTheme.colorScheme.secondary, fontSize = 13.sp,
                    modifier = Modifier.padding(bottom = 8.dp))
            }
