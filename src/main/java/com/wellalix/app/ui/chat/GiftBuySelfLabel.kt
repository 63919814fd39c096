/*
 * Renders the fixed Russian label for buying a gift for oneself; being a RowScope extension, it
 * can only be called inside a Row.
 */
package com.wellalix.app.ui.chat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
fun RowScope.GiftBuySelfLabel() {
                Text("Купить подарок себе")
}
