package com.wellalix.app.ui.chat

// onClick for the image branch.
internal class ImageTapAction(
    private val selectionMode: Boolean,
    private val onTap: () -> Unit,
    private val imageUrl: String?,
    private val onImageClick: ((String) -> Unit)?,
) : () -> Unit {
    /**
     * Outside selection mode, a non-null URL with no onImageClick does nothing. Only a null URL
     * falls back to onTap.
     */
    override fun invoke() {
        // In selection mode the tap goes to the bubble instead of the image.
        if (selectionMode) onTap()
        else if (imageUrl != null) onImageClick?.invoke(imageUrl) else onTap()
    }
}
