/*
 * Maps a gift to its numeric id, usable as a key-selector function.
 */
package com.wellalix.app.ui.chat

import com.wellalix.app.data.model.UserGiftDto

private object GiftIdSelector : Function1<UserGiftDto, Long> {
  override fun invoke(gift: UserGiftDto): Long = gift.id
}
