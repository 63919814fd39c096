/*
 * A click handler that sets cosmeticShopMode to the id fixed at construction; clicking again
 * writes the same value.
 */
package com.wellalix.app.ui.settings

import androidx.compose.runtime.MutableState

internal class ProfileShopModeSelect(
    private val id: String,
    private val cosmeticShopMode: MutableState<String>,
) : () -> Unit {
    override fun invoke(): Unit { cosmeticShopMode.value = id }
}
