/*
 * Renders the body of a dialog where the user names a chat folder and ticks the chats it should
 * hold. All editable state (name, search query, selected chat ids, saving flag) is MutableState
 * owned by the caller, and this code only reads and writes it. The chat list shows `filtered`
 * exactly as given, and each row toggles its chat id in `selected`. Pressing confirm raises
 * `saving` and passes the name and the selected ids to `onSave`.
 */
package com.wellalix.app.ui.chats

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.wellalix.app.data.model.ChatDto
import com.wellalix.app.ui.components.QchatTextField
import com.wellalix.app.ui.theme.brandAccent

/**
 * Typing in the search field only updates `query`. Any narrowing of the list has to happen
 * wherever `filtered` is computed.
 */
@Composable
internal fun FolderEditorDialogContent(
    title: String,
    name: MutableState<String>,
    nameHint: String,
    query: MutableState<String>,
    searchHint: String,
    selected: MutableState<Set<Long>>,
    filtered: List<ChatDto>,
    currentUserId: Long,
    saving: MutableState<Boolean>,
    confirmLabel: String,
    cancelLabel: String,
    onDismiss: () -> Unit,
    onSave: (String, List<Long>) -> Unit,
) {
    Column(Modifier.padding(16.dp)) {
        Text(title, fontWeight = FontWeight.Bold, fontSize = 18.sp)
        Spacer(Modifier.height(12.dp))

        QchatTextField(
            value = name.value,
            onValueChange = { name.value = it },
            placeholder = nameHint,
            modifier = Modifier.fillMaxWidth(),
        )

        Spacer(Modifier.height(8.dp))

        QchatTextField(
            value = query.value,
            onValueChange = { query.value = it },
            placeholder = searchHint,
            modifier = Modifier.fillMaxWidth(),
            label = searchHint,
            leadingIcon = Icons.Default.Search,
        )

        Spacer(Modifier.height(8.dp))

        // The count covers every selected id, including chats hidden by the current search,
        // because `selected` is never intersected with `filtered`.
        Text(
            if (selected.value.isEmpty()) "Отметьте чаты для папки" else "Выбрано: ${selected.value.size}",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
        )

        Spacer(Modifier.height(6.dp))

        // `weight(fill = false)` lets the list shrink when the column's height is bounded, and
        // `heightIn` caps it at 360dp so a long list cannot push the buttons off screen.
        LazyColumn(
            modifier = Modifier
                .weight(1f, fill = false)
                .heightIn(max = 360.dp)
                .fillMaxWidth()
                .clip(RoundedCornerShape(14.dp))
                .background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.35f)),
        ) {
            folderEditorItems(
                chats = filtered,
                currentUserId = currentUserId,
                selected = selected,
            )
        }

        Spacer(Modifier.height(14.dp))

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.Top,
        ) {
            TextButton(onClick = onDismiss, enabled = !saving.value) { Text(cancelLabel) }
            Spacer(Modifier.width(8.dp))
            // Setting `saving` before calling `onSave` disables both buttons on the next
            // recomposition, which blocks double submits. Nothing here resets it. A blank name
            // such as "  " keeps the button disabled, but a valid name is passed untrimmed.
            Button(
                onClick = {
                    saving.value = true
                    onSave(name.value, selected.value.toList())
                },
                enabled = name.value.isNotBlank() && !saving.value,
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(containerColor = brandAccent),
            ) { Text(confirmLabel) }
        }
    }
}

private fun LazyListScope.folderEditorItems(
    chats: List<ChatDto>,
    currentUserId: Long,
    selected: MutableState<Set<Long>>,
) {
    // No key is supplied, so rows are identified by their position in `chats`.
    items(chats) { chat ->
        val title = if (chat.type == "private") {
            chat.members.firstOrNull { it.id != currentUserId }?.username ?: chat.title.orEmpty()
        } else {
            chat.title.orEmpty()
        }
        // `checked` is read once per composition, and both toggles below flip based on it.
        val checked = selected.value.contains(chat.id)

        Row(
            verticalAlignment = Alignment.Top,
            modifier = Modifier
                .fillMaxWidth()
                .clickable {
                    // Assigning a new immutable set replaces the state value and triggers
                    // recomposition. For example, {3} becomes {3, 7} when unchecked chat 7 is
                    // tapped.
                    selected.value =
                        if (checked) selected.value - chat.id else selected.value + chat.id
                }
                .padding(horizontal = 12.dp, vertical = 6.dp),
        ) {
            // The Boolean passed to `onCheckedChange` is ignored, so the checkbox uses the same
            // flip as a tap on the row.
            Checkbox(checked = checked, onCheckedChange = {
                selected.value =
                    if (checked) selected.value - chat.id else selected.value + chat.id
            })
            Spacer(Modifier.width(8.dp))
            Text(title, maxLines = 2)
        }
    }
}
