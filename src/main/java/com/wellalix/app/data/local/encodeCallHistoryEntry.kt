/*
 * Encodes one call record as seven pipe-joined fields: peer id, video and outgoing flags as 1 or
 * 0, duration, end time, name and avatar.
 */
package com.wellalix.app.data.local

internal fun encodeCallHistoryEntry(e: LocalCallHistoryEntry): String {
    // Any pipe or record-separator character in the free text becomes a space, so the text cannot
    // be read as a delimiter.
    val peerName = e.peerName.replace('|', ' ').replace('\u001e', ' ')
    val avatar = (e.peerAvatarUrl ?: "").replace('|', ' ').replace('\u001e', ' ')
    return listOf(
        e.peerUserId.toString(),
        if (e.video) "1" else "0",
        if (e.outgoing) "1" else "0",
        e.durationMs.toString(),
        e.endedAt.toString(),
        peerName,
        avatar
    ).joinToString("|")
}
