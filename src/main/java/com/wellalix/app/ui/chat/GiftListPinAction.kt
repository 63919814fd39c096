/*
 * Toggles a gift's pinned state through the API, then reloads the user's gift list.
 */
package com.wellalix.app.ui.chat

import androidx.compose.runtime.MutableState

import com.wellalix.app.data.api.QchatApi
import com.wellalix.app.data.model.PinGiftRequest
import com.wellalix.app.data.model.UserGiftDto

import kotlinx.coroutines.CoroutineScope

internal class GiftListPinAction(
  private val api: QchatApi,
  private val gift: UserGiftDto,
  private val scope: CoroutineScope,
  private val loading: MutableState<Boolean>,
  private val isMine: Boolean,
  private val userId: Long,
  private val gifts: MutableState<List<UserGiftDto>>,
) {
  public final suspend fun pin() {
    runCatching {
      // A pinned gift is unpinned by sending no id
      api.pinGift(
        PinGiftRequest(
          if (gift.isPinned) null else gift.id,
        ),
      )
    }
    // Runs even when the pin request fails, because the runCatching result is discarded, so the
    // list is refreshed either way.
    reloadGifts(
      scope,
      loading,
      isMine,
      api,
      userId,
      gifts,
    )
  }
}
