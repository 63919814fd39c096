package com.wellalix.app.ui.chat

import androidx.compose.runtime.MutableState
import com.wellalix.app.data.api.QchatApi
import com.wellalix.app.data.model.UserGiftDto
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Loads the gallery's gifts: my own (GET gifts/me, with the hidden ones) or another user's
 * (GET gifts/users/{id}). A failed load keeps the list it had. [dto] is the gift the action was
 * built for; the load itself doesn't need it.
 */
@Suppress("UNUSED_PARAMETER")
internal suspend fun launchGiftLoad(
    api: QchatApi,
    dto: UserGiftDto?,
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    isMine: Boolean,
    userId: Long,
    gifts: MutableState<List<UserGiftDto>>,
) {
    loading.value = true
    runCatching { if (isMine) api.myGifts() else api.userGifts(userId) }
        .onSuccess { gifts.value = it.gifts }
    loading.value = false
}

/** Reloads the gallery after a pin change, in the gallery's own scope. */
internal fun reloadGifts(
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    isMine: Boolean,
    api: QchatApi,
    userId: Long,
    gifts: MutableState<List<UserGiftDto>>,
) {
    scope.launch { launchGiftLoad(api, null, scope, loading, isMine, userId, gifts) }
}

/** The grid key of a received gift: its id (one key can be received many times). */
internal fun giftKey(gift: UserGiftDto): Any = gift.id
