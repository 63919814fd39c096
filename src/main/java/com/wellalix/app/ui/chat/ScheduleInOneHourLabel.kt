/*
 * Supplies the in-one-hour text as a RowScope lambda for a button's content slot.
 */
package com.wellalix.app.ui.chat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object ScheduleInOneHourLabel {

    val inOneHourLabel: @Composable() (RowScope.() -> Unit) = { Text(text = "Через 1 час") }
}
