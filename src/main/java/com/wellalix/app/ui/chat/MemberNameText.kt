/*
 * Shows the member's displayName as plain Text. The RowScope receiver means it can only be called
 * inside a Row.
 */
package com.wellalix.app.ui.chat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.wellalix.app.data.model.UserDto

@Composable
private fun RowScope.MemberNameText(member: UserDto) {
    Text(member.displayName)
}
