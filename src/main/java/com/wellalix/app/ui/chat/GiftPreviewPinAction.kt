/*
 * Toggles a gift's pin from its preview. Only when the request succeeds does it close the preview
 * and reload the gift list.
 */
package com.wellalix.app.ui.chat

import androidx.compose.runtime.MutableState

import com.wellalix.app.data.api.QchatApi
import com.wellalix.app.data.model.PinGiftRequest
import com.wellalix.app.data.model.UserGiftDto

import kotlinx.coroutines.CoroutineScope

private class GiftPreviewPinAction(
  private val api: QchatApi,
  private val gift: UserGiftDto,
  private val preview: MutableState<UserGiftDto?>,
  private val scope: CoroutineScope,
  private val loading: MutableState<Boolean>,
  private val isMine: Boolean,
  private val userId: Long,
  private val gifts: MutableState<List<UserGiftDto>>,
) {
  /**
   * A failed request sets no error state and triggers no reload, so the preview stays open showing
   * the same gift.
   */
  public final suspend fun pin() {
    runCatching {
        // A pinned gift is unpinned by sending no id
        api.pinGift(
          PinGiftRequest(
            if (gift.isPinned) null else gift.id,
          ),
        )
      }
      .onSuccess {
        // Setting the preview to null is what closes it; this happens before the list reload
        // starts.
        preview.value = null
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
}
