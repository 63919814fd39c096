/*
 * Single shared action that asks the stars balance store to open the stars sheet.
 */
package com.wellalix.app.ui.chat

import com.wellalix.app.ui.stars.StarsBalanceStore

internal object RequestStarsSheetAction : () -> Unit {
    override fun invoke() {
        StarsBalanceStore.requestOpenSheet()
    }
}
