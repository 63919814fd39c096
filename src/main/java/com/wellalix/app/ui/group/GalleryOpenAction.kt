/*
 * Binds a fixed id and title to a gallery callback, giving a no-argument action.
 */
package com.wellalix.app.ui.group

internal class GalleryOpenAction(
    private val onOpenGallery: (Long, String) -> Unit,
    private val id: Long,
    private val displayTitle: String,
    ) : () -> Unit {
        override fun invoke() = onOpenGallery(id, displayTitle)
    }
