/*
 * Selects a listed track by storing its id as the draft's music id. The mute flag, music volume
 * and trim range are left as they were.
 */
package com.wellalix.app.ui.stories

import androidx.compose.runtime.MutableState
import com.wellalix.app.data.model.StatusMusicTrackDto

internal class MusicTrackSelectAction(
    private val track: StatusMusicTrackDto,
    private val draftState: MutableState<VideoEditorDraft>,
) : () -> Unit {
    override fun invoke() {
        setDraft(
            draftState,
            draftValue(draftState).copy(
                musicId = track.id,
            ),
        )
    }
}
