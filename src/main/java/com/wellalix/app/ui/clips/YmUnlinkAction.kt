/*
 * Unlinks the music account on the server, then clears the linked flag, the name and the tracks,
 * both in memory and in saved preferences.
 */
package com.wellalix.app.ui.clips

import android.content.Context
import androidx.compose.runtime.MutableState
import com.wellalix.app.data.api.QchatApi

internal suspend fun unlinkYm(
    context: Context,
    onToast: (String) -> Unit,
    api: QchatApi,
    ymLinked: MutableState<Boolean>,
    ymName: MutableState<String?>,
    ymTracks: MutableState<List<MusicTrackDto>>,
) {
    // Local state is cleared even if the server call fails.
    runCatching { api.ymUnlink() }
    ymLinked.value = false
    ymName.value = null
    ymTracks.value = emptyList()
    // apply() writes asynchronously, so the toast does not wait for the disk write.
    context.getSharedPreferences("qchat_music_lib_v1", Context.MODE_PRIVATE).edit()
        .putBoolean("ym_linked", false).remove("ym_name").apply()
    onToast("Отключено")
}
