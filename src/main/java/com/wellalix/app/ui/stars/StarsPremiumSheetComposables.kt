/*
 * Defines prebuilt composable lambdas for the premium sheet: a back arrow with its own fixed tint,
 * plus refresh and close labels in the SPP colour. The RowScope receiver on the two labels matches
 * the content slot of Material 3 buttons, so they can be passed in directly.
 */
package com.wellalix.app.ui.stars

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

// ── theme colour ──────────────────────────────────────────────────────────────
private val SPP = Color(0xFF93C5FD)

// ── pre-built composable lambdas ──────────────────────────────────────────────
internal val BackNavIcon: @Composable () -> Unit =
    { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Назад", tint = Color(0xFFFDE68A)) }

/**
 * 13 sp at default weight.
 */
internal val RefreshBtnText: @Composable RowScope.() -> Unit =
    { Text("Обновить", color = SPP, fontSize = 13.sp) }

/**
 * Bold at the default size, unlike the 13 sp refresh label.
 */
internal val CloseBoldText: @Composable RowScope.() -> Unit =
    { Text("Закрыть", color = SPP, fontWeight = FontWeight.Bold) }
