/*
 * Lists the group's members in a dialog, one tappable row each, and runs the action the caller
 * builds for the tapped member.
 */
package com.wellalix.app.ui.chat

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.wellalix.app.data.model.UserDto

/**
 * A group's call button asks whom to call: a tap on a member runs that member's [StartMemberCall]
 * (a 1:1 call), [onDismiss] is [HideCallMemberPicker].
 */
@Composable
internal fun CallMemberPicker(members: List<UserDto>, onDismiss: () -> Unit, callMember: (UserDto) -> () -> Unit) {
    // Outside tap, back press and Отмена all run onDismiss; the empty confirm slot leaves Отмена
    // as the only button.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Кому позвонить?") },
        text = {
            Column {
                // callMember(member) runs during composition for every row, so it must just return
                // the action, not start a call.
                members.forEach { member ->
                    Text(
                        member.displayName,
                        Modifier.fillMaxWidth().clickable(onClick = callMember(member)).padding(vertical = 12.dp),
                    )
                }
            }
        },
        confirmButton = {},
        dismissButton = { TextButton(onClick = onDismiss) { Text("Отмена") } },
    )
}
