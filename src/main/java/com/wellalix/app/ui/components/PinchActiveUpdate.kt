/*
 * Forwards a pinch flag into shared state, checking the pager's current page at call time rather
 * than when the callback was built.
 */
package com.wellalix.app.ui.components

import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.MutableState

// Only the current page forwards pinch state changes.
internal class PinchActiveUpdate(
    private val page: Int,
    private val pagerState: PagerState,
    private val pinchActive: MutableState<Boolean>,
) : (Boolean) -> Unit {
    override fun invoke(it: Boolean) {
        // For example, with page 2 while currentPage is 3, the call is ignored and pinchActive
        // keeps its value.
        if (page == pagerState.currentPage) pinchActive.value = it
    }
}
