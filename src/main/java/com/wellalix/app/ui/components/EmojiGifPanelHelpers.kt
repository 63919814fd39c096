package com.wellalix.app.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.SoftwareKeyboardController
import coil.compose.AsyncImage
import com.wellalix.app.media.StickerPackDiskCache

/**
 * A sticker, branded emoji or pack icon: the pack's file on disk once [packId]'s pack is
 * downloaded, else the network copy. An image that failed to load is tried again on a tap.
 */
@Composable
internal fun CachedPackImage(
    url: String?,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    contentScale: ContentScale = ContentScale.Fit,
    packId: String? = null,
) {
    if (url.isNullOrBlank()) return
    val context = LocalContext.current
    val retryKey = remember(url) { mutableIntStateOf(0) }
    val model = remember(url, packId) {
        packId?.let { StickerPackDiskCache.get(context).resolveDisplayUrl(it, url) } ?: resolveMediaUrl(url) ?: url
    }
    var failed by remember(model) { mutableStateOf(false) }
    // A new key makes a new request, so a tap after a failure really loads again.
    key(retryKey.intValue) {
        AsyncImage(
            model = model,
            contentDescription = contentDescription,
            modifier = if (failed) modifier.clickable(onClick = CachedPackImageRetry(retryKey)) else modifier,
            contentScale = contentScale,
            onError = { failed = true },
            onSuccess = { failed = false },
        )
    }
}

/** A tap in the emoji sheet takes focus off the search field so the keyboard stays down. */
internal fun keepSheetKeyboardDown(focusManager: FocusManager, keyboardController: SoftwareKeyboardController?) {
    focusManager.clearFocus(force = true)
    keyboardController?.hide()
}

// The emoji panel's selection, as its category and pack clicks write it.
internal fun setUserPickedCategory(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun setCategoryIndex(state: MutableIntState, value: Int) { state.intValue = value }
internal fun setBrandedPackIndex(state: MutableIntState, value: Int) { state.intValue = value }
internal fun setBrandedCatIndex(state: MutableIntState, value: Int) { state.intValue = value }

/** End of a drag on the panel's handle: past the threshold the panel closes, else it settles back. */
internal fun finishEmojiPanelDrag(onDismiss: () -> Unit, dismissThresholdPx: Float, dragOffsetPx: MutableFloatState) {
    if (dragOffsetPx.floatValue > dismissThresholdPx) onDismiss() else dragOffsetPx.floatValue = 0f
}
