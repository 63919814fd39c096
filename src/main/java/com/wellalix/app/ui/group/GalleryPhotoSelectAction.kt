/*
 * Opens the gallery at the photo of a tapped message, given that message's id.
 */
package com.wellalix.app.ui.group

import com.wellalix.app.ui.ChatNavArgs

internal class GalleryPhotoSelectAction(
    private val id: Long,
    private val onOpenGallery: (Long, String) -> Unit,
    private val displayTitle: String,
) : (Long) -> Unit {
    override fun invoke(msgId: Long) {
        // Records the start photo for this id before the gallery opens.
        ChatNavArgs.putGalleryStartPhoto(id, msgId)
        onOpenGallery(id, displayTitle)
    }
}
