/*
 * Supplies the edit-message title as a plain composable lambda with no receiver scope.
 */
package com.wellalix.app.ui.chat

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object EditDialogTitle {

    val editMessageTitle: @Composable() () -> Unit = { Text(text = "Изменить сообщение") }
}
