/*
 * Shows one page of a vertical clip pager as a ClipEmbedPage and gives player controls only to the
 * page the pager has settled on. That settled page gets the resume time, the seek updater, a pause
 * listener and, for YouTube clips, a playback-ended handler. Other pages get a resume time of 0
 * and null callbacks. When a YouTube clip ends, the pager scrolls to the next page, or on the last
 * page asks for related clips unless a load is already running.
 */
package com.wellalix.app.ui.clips

import androidx.compose.foundation.pager.PagerScope
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.wellalix.app.data.local.ClipQuality
import com.wellalix.app.data.model.ClipItemDto
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Page content lambda for clip embed VerticalPager. */
internal class ClipPlayerLayerPage(
    private val items: List<ClipItemDto>,
    private val pagerState: PagerState,
    private val muted: Boolean,
    private val quality: ClipQuality,
    private val playbackRate: Float,
    private val resumeSeekSec: Int,
    private val seekFraction: MutableFloatState,
    private val seekDurationMs: MutableLongState,
    private val seekHandler: MutableState<((Float) -> Unit)?>,
    private val scope: CoroutineScope,
    private val relatedLoading: Boolean,
    private val onNeedRelated: (ClipItemDto, (String) -> Unit) -> Unit,
    private val pendingRelatedScrollId: MutableState<String?>,
    private val playerPaused: MutableState<Boolean>,
    private val chromeVisible: MutableState<Boolean>,
    private val chromeBump: MutableIntState,
) : @Composable (PagerScope, Int) -> Unit {
    @Composable
    override fun invoke(
        pagerScope: PagerScope,
        page: Int,
    ) {
        // An index outside items renders nothing, so an extra pager page does not throw.
        val item = items.getOrNull(page) ?: return
            // This uses settledPage, not currentPage, so a page only becomes active once a scroll
            // finishes, not while it is half dragged into view.
            val settled = pagerState.settledPage == page
            ClipEmbedPage(
                clip = item,
                active = settled,
                muted = muted,
                quality = quality,
                playbackRate = playbackRate,
                resumePlaying = false,
                resumeTime = if (settled) resumeSeekSec else 0,
                onSeekReady =
                    if (settled) {
                        // remember keeps one seek updater instance across recompositions, so the
                        // seek handler it wires up stays stable.
                        remember { ClipPlayerLayerSeekUpdater(seekFraction, seekDurationMs, seekHandler) }
                    } else {
                        // Pages that are not settled get no seek hookup, so the shared seek state
                        // follows only the settled page.
                        null
                    },
                onPlaybackEnded =
                    if (settled && item.service.equals("youtube", ignoreCase = true)) {
                        ({
                            // The page is read when playback ends. With 5 items, p = 3 scrolls to
                            // page 4, while p = 4 is the last index and falls through to the
                            // related-clips request.
                            val p = pagerState.currentPage
                            if (p < items.lastIndex) {
                                scope.launch { scrollToNextPage(pagerState, p) }
                            } else if (!relatedLoading) {
                                // The String callback passed here is a setter built on
                                // pendingRelatedScrollId.
                                onNeedRelated(item, PendingRelatedScrollIdSetter(pendingRelatedScrollId))
                            }
                        })
                    } else {
                        null
                    },
                onPlayerPausedChange =
                    if (settled) {
                        // Each pause change stores the new paused flag and then pulses the chrome
                        // through chromeVisible and chromeBump.
                        remember {
                            { paused: Boolean ->
                                setPlayerPaused(playerPaused, paused)
                                pulseChrome(chromeVisible, chromeBump)
                            }
                        }
                    } else {
                        null
                    },
            )
    }
}
