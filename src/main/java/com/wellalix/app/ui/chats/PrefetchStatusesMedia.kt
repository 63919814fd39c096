package com.wellalix.app.ui.chats

import com.wellalix.app.data.model.StatusDto
import com.wellalix.app.media.LocalMediaCache
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

/**
 * Прогрев кеша медиа статусов. Статусы без медиа помечаются готовыми сразу,
 * остальные — после попытки скачать медиа в локальный кеш (даже неудачной).
 */
internal fun ChatsViewModel.prefetchStatusesMedia(list: List<StatusDto>) {
    list.forEach { s ->
        if (!statusNeedsMedia(s)) {
            // медиа не требуется — статус готов сразу
            if (s.id !in _readyStatusIds.value) _readyStatusIds.value = _readyStatusIds.value + s.id
        } else if (s.id !in _readyStatusIds.value) {
            viewModelScope.launch {
                // runCatching swallows a failed or cancelled prefetch, so the status is still
                // marked ready instead of staying pending.
                runCatching { LocalMediaCache.prefetch(appContext, 0L, s.mediaUrl) }
                _readyStatusIds.value = _readyStatusIds.value + s.id
            }
        }
    }
}
