/*
 * A click handler that flips whether the emoji picker is shown.
 */
package com.wellalix.app.ui.settings

import androidx.compose.runtime.MutableState
import com.wellalix.app.data.model.StickerPackDto

internal class ToggleEmojiPickerAction(
    private val showEmojiPicker: MutableState<Boolean>,
    private val emojiPacks: List<StickerPackDto>,
    private val settingsViewModel: SettingsViewModel
) : () -> Unit {
    override fun invoke() {
        val newVal = !showEmojiPicker.value
        showEmojiPicker.value = newVal
        // Packs load only when the picker opens with an empty list. emojiPacks is the list
        // captured when this action was built, not a fresh read.
        if (newVal && emojiPacks.isEmpty()) settingsViewModel.loadStickerPacks()
    }
}
