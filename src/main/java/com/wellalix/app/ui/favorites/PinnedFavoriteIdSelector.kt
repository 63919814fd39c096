/*
 * Singleton function object returning a FavoriteDto's id as Any?.
 */
package com.wellalix.app.ui.favorites

import com.wellalix.app.data.model.FavoriteDto

internal object PinnedFavoriteIdSelector : Function1<FavoriteDto, Any?> {
    override fun invoke(dto: FavoriteDto) = dto.id
}
