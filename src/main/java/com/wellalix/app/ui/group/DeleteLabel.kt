/*
 * Composable row label for the delete action, showing Russian text for "remove from channel" when
 * isChannel is true and "remove from group" otherwise.
 */
package com.wellalix.app.ui.group

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class DeleteLabel(private val isChannel: Boolean) :
    @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        (scope).apply {
        Text(if (isChannel) "Удалить из канала" else "Удалить из группы")
    }
    }
}
