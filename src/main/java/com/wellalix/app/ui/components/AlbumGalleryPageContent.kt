/*
 * Draws one page of an album pager: a video page for items whose type is "video", otherwise a
 * zoomable image that fills the page. For images it builds two callbacks. One bumps a shared
 * caption tick on swipe down. The other forwards pinch state only while this page is current. Each
 * callback is kept in the composer's remembered slots so that later passes reuse it.
 */
package com.wellalix.app.ui.components

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale

private class AlbumGalleryPageContent(
    private val items: List<AlbumMediaItem>,
    private val pagerState: PagerState,
    private val pageCaption: String?,
    private val captionRevealTick: MutableIntState,
    private val pinchActive: MutableState<Boolean>,
) : Function4<PagerScope, Int, Composer, Int, Unit> {
    override fun invoke(
        pagerScope: PagerScope,
        page: Int,
        composer: Composer,
        changed: Int,
    ) {
        if (isTraceInProgress()) traceEventStart(
            -1808674573,
            changed,
            -1,
            "com.wellalix.app.ui.components.AlbumGalleryViewer.<anonymous>.<anonymous>.<anonymous>.<anonymous> (AlbumMedia.kt:294)"
        )
        // This throws when page is outside items, so the pager's page count must not exceed the
        // list size.
        val item = items[page]
        if (item.type == "video") {
            // Each branch runs in its own keyed group, so the video and image paths never share
            // remembered values.
            composer.startReplaceableGroup(1170077451)
            // Only the page the pager currently shows gets isCurrentPage true; neighbouring pages
            // the pager also composes get false.
            AlbumVideoPage(
                url = item.url,
                isCurrentPage = page == pagerState.currentPage,
                composer,
                0
            )
            composer.endReplaceableGroup()
        } else {
            composer.startReplaceableGroup(1170077659)
            val url = item.url
            val contentScale: ContentScale = ContentScale.Fit
            composer.startReplaceableGroup(1170078180)
            var onCaptionReveal: (() -> Unit)? = null
            // The swipe-down reveal is set only when a caption exists and this is the current
            // page; otherwise onSwipeDown stays null.
            if (pageCaption != null && page == pagerState.currentPage) {
                composer.startReplaceableGroup(1170078273)
                val invalid = composer.changed(captionRevealTick)
                var it = composer.rememberedValue()
                // A new increment callback is built on first composition, or when a different tick
                // state object is passed, and is then stored for later passes.
                if (invalid || it === Composer.Empty) {
                    it = CaptionRevealIncrement(captionRevealTick)
                    composer.updateRememberedValue(it)
                }
                @Suppress("UNCHECKED_CAST")
                onCaptionReveal = it as () -> Unit
                composer.endReplaceableGroup()
            }
            composer.endReplaceableGroup()
            val modifier = Modifier.fillMaxSize()
            composer.startReplaceableGroup(1170078012)
            // Whether the page argument is known to have changed
            val pageChanged =
                changed and 112 xor 48 > 32 && composer.changed(page) || (changed and 48) == 32
            val invalid = composer.changed(pagerState)
            var it = composer.rememberedValue()
            // The pinch callback captures page and pagerState, so it is rebuilt when either one
            // changes; otherwise it would keep comparing against the old page.
            if (invalid or pageChanged || it === Composer.Empty) {
                it = PinchActiveUpdate(page, pagerState, pinchActive)
                composer.updateRememberedValue(it)
            }
            @Suppress("UNCHECKED_CAST")
            val onPinchActiveChanged = it as (Boolean) -> Unit
            composer.endReplaceableGroup()
            // Swipe up has no action here, and swipe down reaches the caption reveal only when
            // onCaptionReveal was set above.
            ZoomableAsyncImage(
                url = url,
                contentDescription = null,
                modifier = modifier,
                contentScale = contentScale,
                allowVerticalSwipeToDismiss = true,
                onSwipeUp = null,
                onPinchActiveChanged = onPinchActiveChanged,
                onSwipeDown = onCaptionReveal,
                composer,
                224688,
                0
            )
            composer.endReplaceableGroup()
        }
        if (isTraceInProgress()) traceEventEnd()
    }
}
