/*
 * Shows a spacer, then exactly one full-width, error-coloured button inside a lazy list item.
 * Ownership picks which of two caller-owned MutableState flags the button sets to true, and
 * nothing here sets either flag back to false.
 */
package com.wellalix.app.ui.group

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// ─────────────────────────────────────────────────────────────────────────────
//  Destructive group actions: the owner gets a delete button, everyone else
//  a leave button. Both only open their confirmation dialog.
// ─────────────────────────────────────────────────────────────────────────────

@Composable
private fun LazyItemScope.GroupInfoActionButtons(
    isOwner: Boolean,
    showDeleteConfirm: MutableState<Boolean>,
    isChannel: Boolean,
    showLeaveConfirm: MutableState<Boolean>,
) {
    // The spacer sits outside the if, so both branches keep the same gap above the button.
    Spacer(Modifier.height(16.dp))
    // isChannel does not change which button appears, only its label: a channel owner still gets
    // the delete button, with the channel wording.
    if (isOwner) {
        Button(
            onClick = { showDeleteConfirm.value = true },
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
            colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error),
        ) {
            // The label depends only on isChannel, whatever else is passed.
            Text(if (isChannel) "Удалить канал" else "Удалить группу")
        }
    } else {
        // Non-owner → leave.
        Button(
            onClick = { showLeaveConfirm.value = true },
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
            colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error),
        ) {
            Text(if (isChannel) "Отписаться" else "Выйти из группы")
        }
    }
}
