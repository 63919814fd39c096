/*
 * Maps a catalog item to its key, for use as its identity.
 */
package com.wellalix.app.ui.chat

import com.wellalix.app.data.model.GiftCatalogItemDto

internal val giftCatalogKey: (GiftCatalogItemDto) -> Any = { it.key }
