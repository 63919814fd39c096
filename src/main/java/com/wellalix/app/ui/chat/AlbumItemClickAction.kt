/*
 * Turns a tap on one album tile into either a selection toggle or opening the album viewer,
 * depending on whether the chat is in selection mode.
 */
package com.wellalix.app.ui.chat

import com.wellalix.app.data.model.MessageDto
import com.wellalix.app.ui.components.AlbumMediaItem

internal class AlbumItemClickAction(
    private val selectionMode: Boolean,
    private val albumMessages: List<MessageDto>,
    private val onAlbumPhotoToggle: ((Long) -> Unit)?,
    private val onTap: () -> Unit,
    private val onAlbumClick: ((List<AlbumMediaItem>, Int) -> Unit)?,
    private val albumItems: List<AlbumMediaItem>,
) : (Int) -> Unit {
    override fun invoke(index: Int) {
        if (selectionMode) {
            // The index is looked up in albumMessages, not albumItems; when no id is found there
            // (e.g. index 5 in a four-message album), the plain onTap handler runs instead.
            val id = albumMessages.getOrNull(index)?.id
            if (id != null) onAlbumPhotoToggle?.invoke(id) else onTap()
        } else {
            // Outside selection mode the viewer gets the full item list plus the tapped index, and
            // a null callback makes the tap do nothing.
            onAlbumClick?.invoke(albumItems, index)
        }
    }
}
