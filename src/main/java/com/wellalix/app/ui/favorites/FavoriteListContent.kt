/*
 * Fills a lazy list with one FavoriteBubble per FavoriteDto from the observed State, keyed by id,
 * and turns each bubble's gestures into writes on shared MutableState holders. While selectMode is
 * on, every gesture toggles the item's selection through toggleSelect. Otherwise a tap stores the
 * item in selectedForAction, a long press calls enterSelectMode, and a media tap opens the
 * fullscreen image or video viewer with an optional caption. The selection holders are passed to
 * both helpers, so they work on one shared selection state.
 */
package com.wellalix.app.ui.favorites

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Color
import com.wellalix.app.data.model.FavoriteDto

internal class FavoriteListContent(
  private val items: State<List<FavoriteDto>>,
  private val isDark: Boolean,
  private val bubbleOut: Color,
  private val bubbleIn: Color,
  private val selectMode: androidx.compose.runtime.MutableState<Boolean>,
  private val selectedIds: androidx.compose.runtime.MutableState<Set<Long>>,
  private val selectArmUntilMs: androidx.compose.runtime.MutableLongState,
  private val selectedForAction: androidx.compose.runtime.MutableState<FavoriteDto?>,
  private val showEmoji: androidx.compose.runtime.MutableState<Boolean>,
  private val showAttachMenu: androidx.compose.runtime.MutableState<Boolean>,
  private val fullscreenImage: androidx.compose.runtime.MutableState<Pair<String, String?>?>,
  private val fullscreenVideo: androidx.compose.runtime.MutableState<Pair<String, String?>?>,
) : (LazyListScope) -> Unit {
  override fun invoke(scope: LazyListScope) {
    // Read the list once so the key lambda and the item lambda index the same list instance.
    val items = items.value
    scope.items(
      items.size,
      key = { i -> items[i].id },
      contentType = { null },
    ) { i ->
      val f = items[i]
      // Only the exact kind "note" counts as a note.
      val isNote = f.kind == "note"
      // The gesture lambdas read selectMode.value again, so they act on the mode at tap time
      // rather than at composition.
      val inSelect = selectMode.value
      val selected = f.id in selectedIds.value
      FavoriteBubble(
        f = f,
        isNote = isNote,
        isDark = isDark,
        bubbleOut = bubbleOut,
        bubbleIn = bubbleIn,
        selectMode = inSelect,
        selected = selected,
        onClick = {
          if (selectMode.value) {
            selectedIds.toggleSelect(selectArmUntilMs, selectMode, f.id)
          } else {
            selectedForAction.value = f
          }
        },
        onLongClick = {
          if (selectMode.value) {
            selectedIds.toggleSelect(selectArmUntilMs, selectMode, f.id)
          } else {
            // Outside select mode, a long press starts selection with this item.
            enterSelectMode(
              selectMode,
              selectedIds, selectArmUntilMs, selectedForAction,
              showEmoji, showAttachMenu,
              f.id,
            )
          }
        },
        onMediaClick = { url ->
          if (selectMode.value) {
            selectedIds.toggleSelect(selectArmUntilMs, selectMode, f.id)
          } else {
            // Default media captions are not shown in the viewer
            val caption = f.body.takeIf { it.isNotBlank() && it != "Фото" && it != "Видео" }
            // For example, a body of "Фото" gives (url, null), while "Beach" gives (url, "Beach").
            fullscreenImage.value = url to caption
          }
        },
        onVideoClick = { url ->
          if (selectMode.value) {
            selectedIds.toggleSelect(selectArmUntilMs, selectMode, f.id)
          } else {
            // Only blank bodies and "Видео" are dropped here, so a video whose body is "Фото"
            // still shows that caption.
            val caption = f.body.takeIf { it.isNotBlank() && it != "Видео" }
            fullscreenVideo.value = url to caption
          }
        },
      )
    }
  }
}
