/*
 * Holds the retry button's row content, which is just its text.
 */
package com.wellalix.app.ui.qpay

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

private val retryLabel: @Composable RowScope.() -> Unit = { Text("Повторить") }
