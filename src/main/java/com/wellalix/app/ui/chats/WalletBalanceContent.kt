/*
 * Shows a compact wallet chip: a small wallet icon scaled by an animated state, next to a balance
 * label taken from a nullable balance state. Each state is read where it is used, so a change only
 * touches what depends on it.
 */
package com.wellalix.app.ui.chats

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountBalanceWallet
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.wellalix.app.ui.qpay.QpayBalance

@Composable
internal fun WalletBalanceContent(
    walletScale: State<Float>,
    qpayBal: State<QpayBalance?>
) {
    Row(
        modifier = Modifier.padding(horizontal = 8.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            imageVector = Icons.Default.AccountBalanceWallet,
            contentDescription = null,
            modifier = Modifier
                .size(14.dp)
                .graphicsLayer {
                    // The scale is read inside graphicsLayer, so a changing value redraws the
                    // layer without recomposing. A factor of 1.2 draws the 14 dp icon at 16.8 dp,
                    // while layout still reserves 14 dp.
                    scaleX = walletScale.value
                    scaleY = walletScale.value
                },
            tint = Color(0xFF86EFAC)
        )
        val bal = qpayBal.value
        // A null balance shows the ellipsis character; otherwise the text comes from chipLabel().
        val label = bal?.chipLabel() ?: "…"
        // A single line with Ellipsis overflow truncates a long label instead of wrapping it.
        Text(
            text = label,
            color = Color(0xFFBBF7D0),
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}
