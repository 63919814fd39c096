/*
 * Builds a click handler that switches to category id and selects the first catalog item whose key
 * maps to that category; with no such item, the selection stays unchanged.
 */
package com.wellalix.app.ui.chat

import androidx.compose.runtime.MutableState
import com.wellalix.app.data.model.GiftCatalogItemDto

internal fun giftCategorySelectAction(
    id: String,
    category: MutableState<String>,
    catalog: MutableState<List<GiftCatalogItemDto>>,
    selected: MutableState<String>,
): () -> Unit = {
    category.value = id
    val first = catalog.value.firstOrNull { giftCategoryId(it.key) == id }
    if (first != null) selected.value = first.key
}
