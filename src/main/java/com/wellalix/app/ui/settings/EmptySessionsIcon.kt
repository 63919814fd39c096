/*
 * Draws the devices icon that EmptySessionsHintContent passes into EmptyHint, tinted with the
 * secondary color; the null contentDescription keeps it out of accessibility readout.
 */
package com.wellalix.app.ui.settings

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Devices
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

@Composable
internal fun EmptySessionsIcon() {
                            Icon(Icons.Default.Devices, contentDescription = null,
                                tint = MaterialTheme.colorScheme.secondary)
                        }
