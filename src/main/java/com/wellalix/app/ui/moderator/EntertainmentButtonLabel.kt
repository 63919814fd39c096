/*
 * Button label that offers to revoke entertainment when entOn is true and to grant it otherwise.
 */
package com.wellalix.app.ui.moderator

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.EntertainmentButtonLabel(entOn: Boolean) {
    Text(if (entOn) "Забрать развлечения" else "Выдать развлечения")
}
