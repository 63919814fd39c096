/*
 * Renders a fixed Russian helper line in the current default text style.
 */
package com.wellalix.app.ui.group

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun GroupInfoAddressHint() {
    Text("Необязательно. Публичный адрес вида @channel")
}
