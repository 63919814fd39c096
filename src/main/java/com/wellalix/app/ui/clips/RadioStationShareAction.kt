/*
 * Builds share text from a station's title and a link carrying its id, and stores it in
 * sharePayload for the caller to pick up.
 */
package com.wellalix.app.ui.clips

import androidx.compose.runtime.MutableState

internal class RadioStationShareAction(
    private val station: RadioStationDto,
    private val sharePayload: MutableState<EntSharePayload?>,
) : () -> Unit {

    override fun invoke() {
        sharePayload.value =
            EntSharePayload(
                "📻 ${station.title}\n" +
                    "https://share.example/app/#/clips?section=radio&station=${station.id}"
            )
    }
}
