/*
 * Draws the contents of the phone sync button, showing a small white spinner in place of the label
 * while either the loading or the detecting flag is set.
 */
package com.wellalix.app.ui.contacts

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
fun RowScope.PhoneSyncButtonContent(loading: MutableState<Boolean>, detecting: MutableState<Boolean>) {
    if (loading.value || detecting.value) {
        CircularProgressIndicator(
            modifier = Modifier.size(22.dp),
            color = Color.White,
            strokeWidth = 2.dp,
        )
        // This early return means the row shows either the spinner or the label; without it, both
        // would appear side by side.
        return
    }
    Text(text = "Разрешить и продолжить", fontWeight = FontWeight.SemiBold)
}
