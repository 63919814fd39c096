package com.wellalix.app.ui.clips

import com.wellalix.app.data.api.QchatApi
import com.wellalix.app.data.ym.YmPlayUrlResolver

// Looks up a stream URL only when the track does not already carry one.
suspend fun resolveTrack(first: MusicTrackDto, api: QchatApi): MusicTrackDto {
    // A URL that is only whitespace also counts as missing and gets resolved.
    if (!first.streamUrl.isBlank()) {
        return first
    }
    val resolved = YmPlayUrlResolver.resolve(api, first.id)
    // copy keeps every other field of first.
    return first.copy(streamUrl = resolved)
}
