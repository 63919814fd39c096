/*
 * Builds a click handler that selects gift g by storing its key.
 */
package com.wellalix.app.ui.chat

import androidx.compose.runtime.MutableState
import com.wellalix.app.data.model.GiftCatalogItemDto

internal fun giftSelectItemAction(g: GiftCatalogItemDto, selected: MutableState<String>): () -> Unit = {
    selected.value = g.key
}
