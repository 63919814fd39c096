/*
 * Adapts a per-photo span function to the index-based span callback a lazy grid expects, looking
 * up the photo at each index in the captured list.
 */
package com.wellalix.app.ui.gallery

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import com.wellalix.app.data.model.ProfileGalleryPhotoDto

private class GridItemSpanAt(
    private val span: (LazyGridItemSpanScope, ProfileGalleryPhotoDto) -> GridItemSpan,
    private val photos: List<ProfileGalleryPhotoDto>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {

    override fun invoke(scope: LazyGridItemSpanScope, i: Int): GridItemSpan = span(scope, photos[i])
}
