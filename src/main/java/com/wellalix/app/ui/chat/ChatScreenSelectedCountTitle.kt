/*
 * Reads the size of the shared id set during composition, so the title recomposes whenever the
 * selection changes; for example, a set of three ids renders "3" in 20 sp semibold.
 */
package com.wellalix.app.ui.chat

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

// Shows how many messages are currently selected.
internal class ChatScreenSelectedCountTitle(
    private val selectedIdsDelegate: MutableState<Set<Long>>
) {
    @Composable
    operator fun invoke() {
        Text(
            selectedIdsDelegate.value.size.toString(),
            fontSize = 20.sp,
            fontWeight = FontWeight.SemiBold
        )
    }
}
