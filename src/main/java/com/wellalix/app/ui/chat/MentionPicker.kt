package com.wellalix.app.ui.chat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp
import com.wellalix.app.data.model.UserDto

private val mentionTail = Regex("""(?:^|\s)@(\w*)$""")

/**
 * While the composer's text ends in "@prefix", the chat's other members whose name starts
 * so are offered above it; a pick replaces the prefix with "@username ".
 */
@Composable
internal fun MentionPicker(inputText: MutableState<String>, members: List<UserDto>, currentUserId: Long?) {
    val query = mentionTail.find(inputText.value)?.groupValues?.get(1) ?: return
    val candidates = members.filter { u ->
        u.id != currentUserId && (u.username.orEmpty().startsWith(query, true) || u.displayName.startsWith(query, true))
    }
    if (candidates.isEmpty()) return
    LazyRow(
        contentPadding = PaddingValues(horizontal = 8.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        content = MentionPickerItems(candidates) { name ->
            inputText.value = inputText.value.dropLast(query.length) + name + " "
        },
    )
}
