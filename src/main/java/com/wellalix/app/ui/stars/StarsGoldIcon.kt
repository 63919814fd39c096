package com.wellalix.app.ui.stars

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp

/** The gold star beside balances and prices, drawn by [StarsGoldIconDraw] in a [size] square. */
@Composable
fun StarsGoldIcon(size: Dp, modifier: Modifier = Modifier) {
    Canvas(modifier = modifier.size(size), onDraw = StarsGoldIconDraw)
}
