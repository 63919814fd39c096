/*
 * Renders the heading for the blocked section as a lazy-list item, using the same semibold
 * titleMedium style as the active-sessions header.
 */
package com.wellalix.app.ui.settings

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
internal fun LazyItemScope.BlockedSectionHeader() {
                    // The 20dp spacer opens a gap from the preceding content, because the title
                    // itself carries only bottom padding and would otherwise sit flush against it.
                    Spacer(Modifier.height(20.dp))
                    Text("Заблокированные", fontWeight = FontWeight.SemiBold,
                        style = MaterialTheme.typography.titleMedium,
                        modifier = Modifier.padding(bottom = 8.dp))
                }
