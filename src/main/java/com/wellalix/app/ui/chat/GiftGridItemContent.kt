/*
 * Draws one gift card in the grid: a rounded box tinted by the gift's accent color, holding an
 * animated icon, the title, an optional edition label and a sender line. Tapping the card opens
 * its preview through a remembered GiftPreviewOpen. For the owner's own gifts, an extra text
 * action launches GiftListPinAction.pin() in the given coroutine scope. Collectible and pinned
 * gifts get a thicker border, and collectibles also get a ribbon plus extra top padding so the
 * content clears it. The pinned flag picks both the action label and the status line below it.
 */
package com.wellalix.app.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.wellalix.app.data.api.QchatApi
import com.wellalix.app.data.model.UserGiftDto
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class GiftGridItemContent(
    private val items: List<UserGiftDto>,
    private val previewState: MutableState<UserGiftDto?>,
    private val isMine: Boolean,
    private val scope: CoroutineScope,
    private val api: QchatApi,
    private val loadingState: MutableState<Boolean>,
    private val userId: Long,
    private val giftsState: MutableState<List<UserGiftDto>>,
) : @Composable (LazyGridItemScope, Int) -> Unit {

    @Composable
    override fun invoke(sc: LazyGridItemScope, index: Int) {
        // The index comes from the grid's count over this same list, so it stays in range.
        val g = items[index]
        // Falls back to a default accent when the hex string can't be parsed.
        val accentColor = try {
            Color(android.graphics.Color.parseColor(g.accent))
        } catch (_: Throwable) {
            Color(0xFFA855F7)
        }
        val giftInfo = g.toGiftInfo()
        val isCollectible = giftInfo.isCollectible
        // Keyed on g, so the click handler is rebuilt only when the gift object changes rather
        // than on every recomposition.
        val onPreview = remember(g) { GiftPreviewOpen(g, previewState) }
        // The border is 1.5dp when the gift is collectible or pinned and 1dp otherwise, and
        // giftCollectibleBorderColor picks its color from the same two flags.
        Box(
            modifier = Modifier
                .clip(RoundedCornerShape(20.dp))
                .background(
                    Brush.verticalGradient(
                        listOf(
                            accentColor.copy(alpha = 0.32f),
                            Color.White.copy(alpha = 0.05f),
                        ),
                    ),
                )
                .border(
                    if (isCollectible || g.isPinned) 1.5.dp else 1.dp,
                    giftCollectibleBorderColor(isCollectible = isCollectible, isPinned = g.isPinned, accentColor = accentColor),
                    RoundedCornerShape(20.dp),
                )
                .clickable(onClick = onPreview)
                .fillMaxWidth(),
            contentAlignment = Alignment.TopStart,
        ) {
            if (isCollectible) GiftCollectibleRibbon(
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .padding(start = 8.dp, top = 8.dp),
            )
            // Top padding doubles from 14dp to 28dp for collectibles, so the column starts below
            // the ribbon placed 8dp from the top.
            Column(
                Modifier
                    .fillMaxWidth()
                    .padding(
                        start = 14.dp,
                        top = if (isCollectible) 28.dp else 14.dp,
                        end = 14.dp,
                        bottom = 14.dp,
                    ),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                GiftAnimIcon(giftInfo.animUrl, g.emoji, 88.dp)
                // An empty box of fixed height serves as a vertical spacer.
                Box(Modifier.height(8.dp))
                Text(
                    giftInfo.cleanTitle,
                    color = Color.White,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                )
                // The edition line appears only when toGiftInfo yields a non-null label.
                giftInfo.editionLabel?.let { edition ->
                    Text(
                        edition,
                        color = Color(0xFFFBBF24),
                        fontSize = 12.sp,
                        fontWeight = FontWeight.ExtraBold,
                    )
                }
                // Anonymous gifts hide the sender even when one exists. Otherwise a missing sender
                // or a null display name falls back to the generic label.
                Text(
                    if (g.anonymous) "Аноним" else g.sender?.displayName ?: "Друг",
                    color = Color.White.copy(alpha = 0.65f),
                    style = MaterialTheme.typography.bodySmall,
                )
                // The pin action is offered only on the viewer's own gifts.
                if (isMine) {
                    Box(Modifier.height(6.dp))
                    val actionLabel = if (g.isPinned) "Открепить" else "В витрину"
                    // Launching a coroutine lets the suspending pin() run from a plain click
                    // handler. The trailing Unit makes the lambda return Unit instead of the Job
                    // that launch returns.
                    val onAction = { scope.launch { GiftListPinAction(api, g, scope, loadingState, isMine, userId, giftsState).pin() }; Unit }
                    Text(
                        actionLabel,
                        color = Color(0xFFFBBF24),
                        fontSize = 12.sp,
                        fontWeight = FontWeight.SemiBold,
                        modifier = Modifier.clickable(onClick = onAction),
                    )
                }
                // Pinned status shows for every viewer, while the unpinned hint appears only to
                // the owner.
                if (g.isPinned) {
                    Box(Modifier.height(6.dp))
                    Text(
                        "На аватаре",
                        color = accentColor,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Bold,
                    )
                } else if (isMine) {
                    Box(Modifier.height(6.dp))
                    Text(
                        "На аватар",
                        color = Color.White.copy(alpha = 0.55f),
                        fontSize = 11.sp,
                    )
                }
            }
        }
    }
}
