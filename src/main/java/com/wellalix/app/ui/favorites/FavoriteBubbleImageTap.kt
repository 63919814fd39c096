/*
 * Click handler for an image bubble. In selection mode, or when there is no image URL, it calls
 * onTap; otherwise it sends the URL to onImageClick.
 */
package com.wellalix.app.ui.favorites

internal class FavoriteBubbleImageTap(
    private val selectionMode: Boolean,
    private val onTap: () -> Unit,
    private val imageUrl: String?,
    private val onImageClick: ((String) -> Unit)?,
) : () -> Unit {
    override fun invoke() {
        if (selectionMode) {
            onTap()
        } else if (imageUrl != null) {
            // If a URL is present but onImageClick is null, the click does nothing.
            onImageClick?.invoke(imageUrl)
        } else {
            onTap()
        }
    }
}
