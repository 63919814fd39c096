/*
 * Composable close button for the selection toolbar; clicking it calls exitSelectMode with the
 * three selection state holders it was built with.
 */
package com.wellalix.app.ui.chat

import com.wellalix.app.ui.favorites.exitSelectMode
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class ChatScreenSelectModeCloseIcon(
    private val selectModeDelegate: MutableState<Boolean>,
    private val selectedIdsDelegate: MutableState<Set<Long>>,
    private val selectArmUntilMsDelegate: MutableLongState
) {
    @Composable
    operator fun invoke() {
        IconButton(
            remember { { exitSelectMode(selectModeDelegate, selectedIdsDelegate, selectArmUntilMsDelegate) } },
            content = { Icon(Icons.Default.Close, contentDescription = null) }
        )
    }
}
