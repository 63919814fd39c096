/*
 * Click callback that replaces the shared list with a copy that lacks the entry at its index, then
 * calls onDismiss if no entries remain.
 */
package com.wellalix.app.ui.components

import android.net.Uri
import androidx.compose.runtime.MutableState

internal class RemoveItemAction(
    private val onDismiss: () -> Unit,
    private val items: MutableState<List<Uri>>,
    private val index: Int,
) : () -> Unit {
    override fun invoke() {
        val newItems = items.value.filterIndexed { i, _ -> i != index }
        items.value = newItems
        if (items.value.isEmpty()) onDismiss()
    }
}
