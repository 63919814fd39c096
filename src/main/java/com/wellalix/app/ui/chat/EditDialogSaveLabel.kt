/*
 * Supplies the save text for the edit dialog as a RowScope lambda for a button's content slot.
 */
package com.wellalix.app.ui.chat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object EditDialogSaveLabel {

    val saveButtonLabel: @Composable() (RowScope.() -> Unit) = { Text(text = "Сохранить") }
}
