package com.wellalix.app.ui.clips

import androidx.compose.foundation.pager.PagerState

/** ينتقل بالـ pager إلى الصفحة التالية بعد cur */
suspend fun scrollToNextPage(pagerState: PagerState, cur: Int) {
    // Suspends until the scroll animation ends or is cancelled, so call it from a coroutine.
    pagerState.animateScrollToPage(cur + 1)
}
