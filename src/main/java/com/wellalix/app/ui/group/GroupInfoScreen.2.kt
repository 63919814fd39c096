package com.wellalix.app.ui.group

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.wellalix.app.data.model.UserDto

@Composable
private fun AddMembersDialog(
    isChannel: Boolean = false,
    searchResults: List<UserDto>,
    searching: Boolean,
    existingIds: Set<Long>,
    onSearch: (String, Set<Long>) -> Unit,
    onAdd: (List<Long>) -> Unit,
    onDismiss: () -> Unit
) {
    // Query and selection are lost when the dialog leaves composition, so reopening starts empty.
    val query = remember { mutableStateOf("") }
    val selected = remember { mutableStateOf<Set<Long>>(emptySet()) }

    // Re-run the search whenever the query text changes
    LaunchedEffect(addMembersDialogQuery(query)) {
        // Also runs once on first composition with the empty query. existingIds is not a key, so a
        // change to it alone does not rerun the search.
        onSearch(addMembersDialogQuery(query), existingIds)
    }

    Dialog(onDismissRequest = onDismiss) {
        Surface(
            shape = RoundedCornerShape(16.dp),
            color = MaterialTheme.colorScheme.surface,
            tonalElevation = 0.dp,
            shadowElevation = 0.dp
        ) {
            AddMembersDialogContent(
                isChannel       = isChannel,
                searching       = searching,
                query           = query,
                searchResults   = searchResults,
                selected        = selected,
                onDismiss       = onDismiss,
                onAdd           = onAdd
            )
        }
    }
}

private fun addMembersDialogQuery(state: MutableState<String>): String = state.value

private fun addMembersDialogSelected(state: MutableState<Set<Long>>): Set<Long> = state.value

// Russian plural ending for a member count (e.g. 1, 2-4, 5+ / 11-14)
private fun memberCountSuffix(count: Int): String {
    return when {
        // Checked before the last-digit rules so that 11–14 take "ов"; otherwise 11 would match
        // the ending-in-1 rule. For example 21 gives "", 112 gives "ов" and 23 gives "а".
        count % 100 in 11..14 -> "ов"
        count % 10 == 1 -> ""
        count % 10 in 2..4 -> "а"
        else -> "ов"
    }
}
