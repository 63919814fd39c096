/*
 * Renders the shared error message as 14sp text in the theme's error colour, reading `error.value`
 * during composition so the text follows later changes.
 */
package com.wellalix.app.ui.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp

internal class ErrorTextItem(
    private val error: MutableState<String>,
) {
    val content: @Composable LazyItemScope.() -> Unit = {
            Text(error.value, color = MaterialTheme.colorScheme.error, fontSize = 14.sp)
    }
}
