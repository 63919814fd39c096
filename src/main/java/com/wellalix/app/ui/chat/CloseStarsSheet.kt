/*
 * Tells StarsBalanceStore to set its sheet-open flag to false.
 */
package com.wellalix.app.ui.chat

import com.wellalix.app.ui.stars.StarsBalanceStore

internal object CloseStarsSheet : () -> Unit {
    override fun invoke() = StarsBalanceStore.setSheetOpen(false)
}
