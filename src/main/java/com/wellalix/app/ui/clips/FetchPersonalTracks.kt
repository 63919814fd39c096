/*
 * Loads forty wave tracks through the direct client and maps each one to the screen's track model.
 */
package com.wellalix.app.ui.clips

import com.wellalix.app.data.ym.YmDirectClient

suspend fun fetchPersonalTracks(token: String, base: String): List<MusicTrackDto> {
    val tracks = YmDirectClient.fetchOnYourWaveTracks(token, base, 40)
    return tracks.map { mapYmDirect(it) }
}
