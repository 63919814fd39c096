package com.wellalix.app.ui.favorites

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.SystemClock
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.wellalix.app.data.model.FavoriteDto
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** How long after entering select mode taps are ignored, so the long press's own release does not unselect. */
private const val SELECT_ARM_MS = 350L

/** Starts select mode with [id] selected and closes the menus and panels that would cover the list. */
internal fun enterSelectMode(
    selectMode: MutableState<Boolean>,
    selectedIds: MutableState<Set<Long>>,
    selectArmUntilMs: MutableLongState,
    selectedForAction: MutableState<FavoriteDto?>,
    showEmoji: MutableState<Boolean>,
    showAttachMenu: MutableState<Boolean>,
    id: Long,
) {
    selectedForAction.value = null
    showEmoji.value = false
    showAttachMenu.value = false
    selectedIds.value = setOf(id)
    selectArmUntilMs.longValue = SystemClock.elapsedRealtime() + SELECT_ARM_MS
    selectMode.value = true
}

/** Leaves select mode with nothing selected. */
internal fun exitSelectMode(selectMode: MutableState<Boolean>, selectedIds: MutableState<Set<Long>>, selectArmUntilMs: MutableLongState) {
    selectMode.value = false
    selectedIds.value = emptySet()
    selectArmUntilMs.longValue = 0L
}

/** Adds or removes [id]; unselecting the last item leaves select mode. Taps inside the arm delay are ignored. */
internal fun MutableState<Set<Long>>.toggleSelect(selectArmUntilMs: MutableLongState, selectMode: MutableState<Boolean>, id: Long) {
    if (SystemClock.elapsedRealtime() < selectArmUntilMs.longValue) return
    value = if (id in value) value - id else value + id
    if (value.isEmpty()) selectMode.value = false
}

/** Copies the selected items' texts, oldest first, one per paragraph, then leaves select mode. */
internal fun copySelected(
    scope: CoroutineScope,
    context: Context,
    items: State<List<FavoriteDto>>,
    selectedIds: MutableState<Set<Long>>,
    snackbar: SnackbarHostState,
    selectMode: MutableState<Boolean>,
    selectArmUntilMs: MutableLongState,
) {
    val text = items.value.filter { it.id in selectedIds.value }.joinToString("\n\n") { it.body }
    val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    cm.setPrimaryClip(ClipData.newPlainText("favorites", text))
    exitSelectMode(selectMode, selectedIds, selectArmUntilMs)
    scope.launch { snackbar.showSnackbar("Скопировано") }
}

/** One-line text for the pinned bar: the note's text, or what kind of attachment it is. */
internal fun favoritePreview(f: FavoriteDto): String = f.body.lineSequence().firstOrNull { it.isNotBlank() }?.trim()
    ?: when (f.contentType) {
        "image" -> "Фото"
        "video" -> "Видео"
        else -> "Заметка"
    }

/** Scrolls the list to the pinned item [id], if it is still listed. */
internal fun jumpToPinnedFavorite(scope: CoroutineScope, itemsState: State<List<FavoriteDto>>, listState: LazyListState, id: Long) {
    val index = itemsState.value.indexOfFirst { it.id == id }
    if (index >= 0) scope.launch { listState.animateScrollToItem(index) }
}
