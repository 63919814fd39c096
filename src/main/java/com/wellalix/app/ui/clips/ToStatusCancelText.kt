/*
 * Plain cancel text for a row; invoke is a non-operator RowScope extension, so it is called by
 * name.
 */
package com.wellalix.app.ui.clips

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ToStatusCancelText {

    // Content of a TextButton
    @Composable
    fun RowScope.invoke() {
        Text("Отмена")
    }
}
