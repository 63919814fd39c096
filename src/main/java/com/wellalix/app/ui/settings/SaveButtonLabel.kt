/*
 * Fills a save button's row with one of two things. While saving is true it shows a 20 dp spinner
 * tinted onPrimary to match the button's content colour; otherwise it shows the save label.
 */
package com.wellalix.app.ui.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun RowScope.SaveButtonLabel(saving: MutableState<Boolean>) {
    if (saving.value) CircularProgressIndicator(Modifier.size(20.dp), color = MaterialTheme.colorScheme.onPrimary)
    else Text("Сохранить")
}
