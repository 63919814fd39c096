/*
 * Draws the lower overlay of a clip player: a column over a dark gradient that holds an optional
 * seek bar and, except in landscape fullscreen, channel info, a follow pill, the title and a
 * gesture hint. The caller owns every state holder passed in. The code reads the seek state to
 * decide whether the bar is shown. It passes the chrome, description and follow state into action
 * factories, whose results become the click handlers. The follow flag is cached per channel id, so
 * it is read from YoutubeLocalStore again only when the channel changes.
 */
package com.wellalix.app.ui.clips

import android.content.Context
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.wellalix.app.data.model.ClipItemDto
import com.wellalix.app.entertainment.YoutubeLocalStore
import com.wellalix.app.ui.theme.brandAccent

/**
 * Uses AnimatedVisibilityScope as its receiver, so it is meant to be called inside an
 * AnimatedVisibility block. The caller sets current to null while no clip is loaded, and the text
 * block then shows nothing.
 */
@Composable
internal fun AnimatedVisibilityScope.ClipPlayerLayerContent(
    landscapeFullscreen: Boolean,
    current: ClipItemDto?,
    isYoutube: Boolean,
    relatedLoading: Boolean,
    seekDurationMs: MutableLongState,
    seekHandler: MutableState<((Float) -> Unit)?>,
    seekFraction: MutableFloatState,
    seekScrubbing: MutableState<Boolean>,
    chromeVisible: MutableState<Boolean>,
    chromeBump: MutableIntState,
    context: Context,
    onOpenChannel: (ClipItemDto) -> Unit,
    onFollowToast: (ClipItemDto, Boolean) -> Unit,
    descInitialTab: MutableIntState,
    showDesc: MutableState<Boolean>,
) {
    // The background comes before windowInsetsPadding, so the gradient also spans the navigation
    // bar area. The fixed padding is then added on top of that inset.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(
                Brush.verticalGradient(
                    listOf(
                        Color.Transparent,
                        Color.Black.copy(alpha = 0.28f),
                    ),
                ),
            )
            .windowInsetsPadding(WindowInsets.navigationBars)
            .padding(
                start = 16.dp,
                top = 40.dp,
                end = 16.dp,
                // В landscape нижний отступ меньше, чем в портрете.
                bottom = if (landscapeFullscreen) 16.dp else 28.dp,
            ),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Seek bar показывается, только когда известна длительность и есть обработчик перемотки.
        if (seekDurationMs.value > 0L && seekHandler.value != null) {
            // Turns the fraction back into whole seconds, truncating. For example, 0.25 of 90000
            // ms gives 22.5, which becomes 22.
            val posSec = (seekFraction.floatValue * seekDurationMs.value / 1000f).toInt()
            // Durations under one second would truncate to 0, so the value is raised to at least
            // 1. For example, 400 ms gives 0, which becomes 1.
            val durSec = (seekDurationMs.value / 1000f).toInt().coerceAtLeast(1)
            BoxWithConstraints(
                modifier = Modifier.fillMaxWidth(),
            ) {
                // ClipPlayerLayerProgressContent returns a function. It is invoked here with the
                // BoxWithConstraints receiver, so it can use the measured width constraints.
                ClipPlayerLayerProgressContent(
                    curSec = posSec,
                    totSec = durSec,
                    seekScrubbing = seekScrubbing,
                    seekFraction = seekFraction,
                    chromeVisible = chromeVisible,
                    chromeBump = chromeBump,
                    seekHandler = seekHandler,
                )(this)
            }
            Spacer(Modifier.height(6.dp))
        }
        // In landscape fullscreen only the seek bar remains, and the channel, title and hint are
        // all hidden.
        if (!landscapeFullscreen && current != null) {
            if (current.service.equals("tv", ignoreCase = true)) {
                Text(
                    "● ЭФИР",
                    color = Color(0xFFE53935),
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
            if (isYoutube) {
                // A missing channel id becomes blank. That disables the channel link and hides the
                // follow pill below.
                val cid = current.channelId ?: ""
                // Keyed on cid so a new channel re-reads the stored follow flag. A blank id
                // short-circuits to false without touching the store.
                val following = remember(cid) {
                    mutableStateOf(cid.isNotBlank() && YoutubeLocalStore.isFollowing(context, cid))
                }
                // Falls back to a placeholder name when the title is blank. A leading "@" is then
                // added only if absent, so "News" shows as "@News" while "@News" is unchanged.
                val ctitle = current.channelTitle.trim().ifBlank { "Канал" }
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // weight with fill = false lets the name shrink and ellipsize, so the follow
                    // pill beside it keeps its room.
                    Text(
                        text = if (ctitle.startsWith("@")) ctitle else "@$ctitle",
                        modifier = Modifier
                            .weight(1f, fill = false)
                            .clickable(
                                enabled = cid.isNotBlank(),
                                onClick = ClipPlayerOpenChannelAction(onOpenChannel, current, chromeVisible, chromeBump),
                            ),
                        color = Color.White,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    if (cid.isNotBlank()) {
                        Spacer(Modifier.width(10.dp))
                        // The label, background and text colour all read the same following state.
                        // When ClipPlayerFollowAction changes that state, the pill recomposes in
                        // one step.
                        Text(
                            text = if (isSubscribed(following)) "Вы подписаны" else "Подписаться",
                            modifier = Modifier
                                .clip(RoundedCornerShape(999.dp))
                                .background(
                                    if (isSubscribed(following)) Color.White.copy(alpha = 0.18f)
                                    else Color.White,
                                )
                                .clickable(onClick = ClipPlayerFollowAction(context, cid, current, onFollowToast, chromeVisible, chromeBump, following))
                                .padding(horizontal = 12.dp, vertical = 7.dp),
                            color = if (isSubscribed(following)) Color.White.copy(alpha = 0.85f) else Color(0xFF1C1C1E),
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                }
            } else {
                // Non-YouTube clips show the raw channel title with no fallback or "@" prefix, and
                // it is not clickable.
                Text(
                    current.channelTitle,
                    color = brandAccent,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
            // clipDisplayTitle may return null, and then no title line is drawn at all.
            val displayTitle = clipDisplayTitle(current.title)
            displayTitle?.let {
                Text(
                    it,
                    modifier = if (isYoutube) {
                        // Тап по заголовку YouTube-клипа открывает описание.
                        Modifier.clickable(onClick = ClipPlayerShowDescAction(chromeVisible, chromeBump, descInitialTab, showDesc))
                    } else Modifier,
                    color = Color.White,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // Order matters here. The loading message overrides every other hint, and the YouTube
            // hint is checked before the tv one.
            val hint = when {
                relatedLoading -> "Подгружаем похожие…"
                isYoutube ->
                    "Листайте · двойной тап ±10с · свайп вправо — назад"
                current.service.equals("tv", ignoreCase = true) ->
                    "Листайте каналы · свайп вправо — назад"
                else ->
                    "Листайте вверх / вниз · свайп вправо — назад"
            }
            Text(
                hint,
                modifier = Modifier.padding(top = 8.dp),
                color = Color.White.copy(alpha = 0.7f),
                fontSize = 12.sp,
            )
        }
    }
}

/**
 * Reading state.value during composition subscribes the caller to changes, so follow toggles
 * trigger recomposition.
 */
private inline fun isSubscribed(state: MutableState<Boolean>): Boolean = state.value

private inline fun setSubscribed(state: MutableState<Boolean>, v: Boolean) {
    state.value = v
}
