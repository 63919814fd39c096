/*
 * Holds prebuilt composable lambdas for the gift sheet: a close label in the GSP colour, a faded
 * @username hint and StarsGoldIcon at 18 dp.
 */
package com.wellalix.app.ui.stars

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// ── theme colour ──────────────────────────────────────────────────────────────
private val GSP  = Color(0xFF93C5FD)

/**
 * The RowScope receiver lets this be passed as a Material 3 button's content.
 */
private val CloseBtnText: @Composable RowScope.() -> Unit =
    { Text("Закрыть", color = GSP, fontSize = 13.sp) }

/**
 * White at 35% alpha.
 */
private val SearchHint: @Composable () -> Unit =
    { Text("@username", color = Color.White.copy(alpha = 0.35f)) }

private val GoldIconSmall: @Composable () -> Unit =
    { StarsGoldIcon(18.dp) }
