/*
 * A callable that marks the stars sheet as shown locally and also asks StarsBalanceStore to open
 * it.
 */
package com.wellalix.app.ui.chats

import androidx.compose.runtime.MutableState
import com.wellalix.app.ui.stars.StarsBalanceStore

internal class OpenStarsSheet(
    private val showStarsSheet: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showStarsSheet.value = true
        StarsBalanceStore.requestOpenSheet()
    }
}
