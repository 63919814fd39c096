package com.wellalix.app.ui.chat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object EditDialogCancelLabel {

    /**
     * Same text as the cancel label in ChatCancelLabel, so change both if the
     * wording changes.
     */
    val cancelButtonLabel: @Composable() (RowScope.() -> Unit) = { Text(text = "Отмена") }
}
