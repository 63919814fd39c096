/*
 * Composable that shows the number of selected favorite ids as semi-bold 20sp text.
 */
package com.wellalix.app.ui.favorites

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

internal class SelectedCountText(
    private val selectedIds: MutableState<Set<Long>>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Reading selectedIds.value during composition makes this text recompose whenever the set
        // is replaced; a set of three ids shows "3".
        Text(
            text = selectedIds.value.size.toString(),
            fontWeight = FontWeight.SemiBold,
            fontSize = 20.sp,
        )
    }
}
