package com.wellalix.app.ui.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** Label of the buy button; shows an ellipsis while the purchase runs. */
internal class BuyButtonLabel(
    private val buyingFrame: MutableState<Boolean>,
) {

    @Composable
    fun RowScope.Label() {
        // Reading the state here makes the label recompose when a purchase starts or ends.
        Text(if (buyingFrame.value) "…" else "Купить")
    }
}
