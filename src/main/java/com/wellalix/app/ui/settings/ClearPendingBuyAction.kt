/*
 * Clears the pending style pack, the same reset a successful purchase performs.
 */
package com.wellalix.app.ui.settings

import androidx.compose.runtime.MutableState
import com.wellalix.app.ui.theme.ProfileStyle

/** Dismisses the pending purchase. */
internal class ClearPendingBuyAction(
    private val pendingBuyPack: MutableState<ProfileStyle.StylePack?>,
) : () -> Unit {

    override fun invoke() {
        // Null means no purchase is pending.
        pendingBuyPack.value = null
    }
}
