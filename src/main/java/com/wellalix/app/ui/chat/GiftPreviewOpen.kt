/*
 * When invoked, opens the preview for one gift by storing it in the shared preview state.
 */
package com.wellalix.app.ui.chat

import androidx.compose.runtime.MutableState

import com.wellalix.app.data.model.UserGiftDto

internal class GiftPreviewOpen(
  private val gift: UserGiftDto,
  private val preview: MutableState<UserGiftDto?>,
) : Function0<Unit> {
  override fun invoke() {
    preview.value = gift
  }
}
