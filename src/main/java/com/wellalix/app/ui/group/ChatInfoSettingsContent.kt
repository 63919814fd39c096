/*
 * Renders the chat settings plate as one lazy-list item between 4 dp and 12 dp spacers. The
 * wallpaper, export and clear callbacks only set their MutableState flag to true, for the UI
 * reading that flag to react to. The mute and pin callbacks call GroupInfoViewModel with chatId.
 */
package com.wellalix.app.ui.group

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class ChatInfoSettingsContent(
    private val muted: Boolean,
    private val pinned: State<Boolean>,
    private val vm: GroupInfoViewModel,
    private val chatId: Long,
    private val showMuteSheet: MutableState<Boolean>,
    private val showWallpaperSheet: MutableState<Boolean>,
    private val exportRequested: MutableState<Boolean>,
    private val showClearConfirm: MutableState<Boolean>,
) : @Composable
    (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope) {
        Spacer(Modifier.height(4.dp))
        ChatInfoSettingsPlate(
            muted = muted,
            pinned = pinned.value,
            onMuteToggle = MuteToggleHandler(vm, chatId, showMuteSheet),
            onMuteClick = remember { MuteSheetOpener(showMuteSheet) },
            onPinToggle = PinToggle(vm, chatId),
            onWallpaper = remember { WallpaperSheetOpener(showWallpaperSheet) },
            onExport = remember { ExportOpener(exportRequested) },
            onClear = remember { ClearConfirmOpener(showClearConfirm) },
        )
        Spacer(Modifier.height(12.dp))
    }
}
