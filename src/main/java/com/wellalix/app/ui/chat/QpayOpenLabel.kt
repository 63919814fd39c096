/*
 * Puts the fixed label "Открыть" into a row's content, for example a button.
 */
package com.wellalix.app.ui.chat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
fun RowScope.QpayOpenLabel() {
                Text("Открыть")
}
