/*
 * Click callback that writes its fixed item index into the shared edit-index state.
 */
package com.wellalix.app.ui.components

import androidx.compose.runtime.MutableState

internal class EditIndexAction(
    private val index: Int,
    private val editIndex: MutableState<Int>,
) : () -> Unit {
    override fun invoke() {
        editIndex.value = index
    }
}
