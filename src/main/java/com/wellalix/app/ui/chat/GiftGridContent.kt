/*
 * Fills a lazy grid with one cell per gift, using the gift list held in shared state at the moment
 * the grid content runs. Each cell is drawn by GiftGridItemContent. That class receives the same
 * list snapshot plus the states for preview, loading and the gift list itself, so a cell can open
 * a preview or change the list.
 */
package com.wellalix.app.ui.chat

import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.runtime.MutableState
import com.wellalix.app.data.api.QchatApi
import com.wellalix.app.data.model.UserGiftDto
import kotlinx.coroutines.CoroutineScope

internal class GiftGridContent(
    private val giftsState: MutableState<List<UserGiftDto>>,
    private val previewState: MutableState<UserGiftDto?>,
    private val isMine: Boolean,
    private val scope: CoroutineScope,
    private val api: QchatApi,
    private val loadingState: MutableState<Boolean>,
    private val userId: Long,
) : (LazyGridScope) -> Unit {

    override fun invoke(grid: LazyGridScope) {
        // The list is read once here, and count, keys and item content all index into this same
        // snapshot, so they cannot disagree about its size.
        val gifts = giftsState.value
        grid.items(
            count = gifts.size,
            key = { i -> giftKey(gifts[i]) },
            itemContent = GiftGridItemContent(
                gifts,
                previewState,
                isMine,
                scope,
                api,
                loadingState,
                userId,
                giftsState,
            ),
        )
    }
}
