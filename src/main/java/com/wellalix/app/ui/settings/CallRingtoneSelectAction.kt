/*
 * Click callback for one call ringtone option: it saves the option's id through the view model,
 * then previews that same id.
 */
package com.wellalix.app.ui.settings

import android.content.Context
import android.media.MediaPlayer
import androidx.compose.runtime.MutableState
import com.wellalix.app.call.CallRingtones

internal class CallRingtoneSelectAction(
    private val viewModel: SettingsViewModel,
    private val opt: CallRingtones.Option,
    private val context: Context,
    private val previewPlayer: MutableState<MediaPlayer?>,
) : () -> Unit {
    override fun invoke() {
        viewModel.setCallRingtoneId(opt.id)
        // Saving runs first. The preview gets the shared player holder, so every option's callback
        // works with one preview slot.
        playCallPreview(context, previewPlayer, opt.id)
    }
}
