/*
 * Marks a peer as selected and replaces the search text with that peer's display label.
 */
package com.wellalix.app.ui.stars

import androidx.compose.runtime.MutableState

internal class StarsGiftSheetPeerPick(
    private val peer: StarsGiftPeer,
    private val selectedState: MutableState<StarsGiftPeer?>,
    private val queryState: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        selectedState.value = peer
        // A non-blank username wins and is shown as "@" plus the username. A null or blank
        // username falls back to name, so "u1" gives "@u1" and " " gives the name.
        val label = peer.username?.takeIf(String::isNotBlank)?.let { "@$it" } ?: peer.name
        queryState.value = label
    }
}
