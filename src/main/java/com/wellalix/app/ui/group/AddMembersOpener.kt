/*
 * Raises the given showAddMembers state to true when invoked, so composables reading it recompose.
 */
package com.wellalix.app.ui.group

import androidx.compose.runtime.MutableState

internal class AddMembersOpener(private val showAddMembers: MutableState<Boolean>) : () -> Unit {
    override fun invoke() { showAddMembers.value = true }
}
