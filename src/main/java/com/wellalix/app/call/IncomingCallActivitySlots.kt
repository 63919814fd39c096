/*
 * Provides two reusable Compose slot lambdas for the call screen. One is a blue "retry" text label
 * for a RowScope slot, such as a button's content. The other is a white 32 dp hang-up icon whose
 * content description announces decline.
 */
package com.wellalix.app.call

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

internal val hydrateCallRetryLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = "Повторить",
        color = Color(0xFF5B9DFF),
    )
}

internal val declineCallIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Default.CallEnd,
        contentDescription = "Отклонить",
        modifier = Modifier.size(size = 32.dp),
        tint = Color.White,
    )
}
