/*
 * Draws the parts of a group or channel info screen and the body of its add-members dialog.
 * Sections are built from a grey title, a side margin and a rounded card of rows, and each row
 * reports its tap through its own callback. The dialog body holds no state of its own. It reads
 * and writes the query and selection states the caller passes in, and hands the ticked ids to
 * onAdd.
 */
package com.wellalix.app.ui.group

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.wellalix.app.data.model.UserDto
import com.wellalix.app.ui.components.Avatar
import com.wellalix.app.ui.components.QchatCheckBox
import com.wellalix.app.ui.components.QchatTextField
import com.wellalix.app.ui.theme.brandAccent

// Подпись роли участника; «участник» подписывается только в канале.
internal fun roleLabel(role: String?, isChannel: Boolean = false): String? =
    when (role) {
        "owner" -> "Владелец"; "admin" -> "Админ"
        "member" -> if (isChannel) "Подписчик" else null
        else -> null
    }

/** A section of the info screen: the screen's side margins around one card. */
@Composable
internal fun RowCard(content: @Composable ColumnScope.() -> Unit) {
    // The 16dp side margin here is 12dp less than the 28dp inset that SecLabel gives section
    // titles.
    Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp), content = content)
}

/** The rounded surface that holds a section's rows. */
@Composable
internal fun SingleCard(content: @Composable ColumnScope.() -> Unit) {
    Surface(
        shape = RoundedCornerShape(16.dp),
        color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f),
        modifier = Modifier.fillMaxWidth(),
    ) {
        // The 4dp vertical padding leaves a small gap above the first row and below the last,
        // inside the rounded corners.
        Column(Modifier.padding(vertical = 4.dp), content = content)
    }
}

/** A section's title above its card. */
@Composable
internal fun SecLabel(text: String) {
    Text(
        text,
        color = MaterialTheme.colorScheme.secondary,
        fontSize = 13.sp,
        fontWeight = FontWeight.Medium,
        modifier = Modifier.padding(horizontal = 28.dp),
    )
}

/** One tappable action row: icon and label; [accent] paints both in the brand colour, [tint] sets another. */
@Composable
internal fun RowItem(
    icon: ImageVector,
    label: String,
    tint: Color = Color.Unspecified,
    accent: Boolean = false,
    onClick: () -> Unit,
) {
    // The accent flag wins over tint. For example, accent = true with tint = Red still paints
    // brandAccent. With no accent and an Unspecified tint, the row falls back to onSurface.
    val color = when {
        accent -> brandAccent
        tint != Color.Unspecified -> tint
        else -> MaterialTheme.colorScheme.onSurface
    }
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon gets no content description because the label beside it names the action.
        Icon(icon, contentDescription = null, tint = color, modifier = Modifier.size(22.dp))
        Spacer(Modifier.width(16.dp))
        Text(label, color = color, fontSize = 16.sp)
    }
}

/** A member of the group or channel [chatName]: avatar, name, @username and role. */
@Composable
internal fun GroupMemberRow(chatName: String, member: UserDto, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Avatar(name = member.displayName, size = 40.dp, avatarUrl = member.avatarUrl, frame = member.avatarFrame)
        Spacer(Modifier.width(12.dp))
        // Weight 1f gives the name column all the width left over, which keeps the role caption at
        // the right edge.
        Column(Modifier.weight(1f)) {
            Text(member.displayName, fontWeight = FontWeight.SemiBold, fontSize = 15.sp, maxLines = 1)
            // A member with a null username gets no second line.
            member.username?.let { Text("@$it", color = MaterialTheme.colorScheme.secondary, fontSize = 13.sp, maxLines = 1) }
        }
        // isChannel is left at false, so a plain "member" role gets no caption. Only owners and
        // admins are labelled here.
        roleLabel(member.role)?.let { Text(it, color = brandAccent, fontSize = 12.sp) }
    }
}

/**
 * The add-members dialog's body: the search field, the found users to tick and the buttons. The
 * query and the ticked ids live in the dialog, which runs the search when the query changes.
 */
@Composable
internal fun AddMembersDialogContent(
    isChannel: Boolean,
    searching: Boolean,
    query: MutableState<String>,
    searchResults: List<UserDto>,
    selected: MutableState<Set<Long>>,
    onDismiss: () -> Unit,
    onAdd: (List<Long>) -> Unit,
) {
    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // The dialog title changes with isChannel between adding subscribers and adding
        // participants.
        Text(if (isChannel) "Добавить подписчиков" else "Добавить участников", fontWeight = FontWeight.Bold, fontSize = 18.sp)
        // Each keystroke replaces query.value, which recomposes anyone who reads it.
        QchatTextField(value = query.value, onValueChange = { query.value = it }, placeholder = "Имя или @username")
        // The bar shows only while a search runs, and the previous results stay listed under it.
        if (searching) LinearProgressIndicator(Modifier.fillMaxWidth(), color = brandAccent)
        // Capping the list at 320dp keeps the buttons below it on screen; longer result lists
        // scroll.
        LazyColumn(Modifier.heightIn(max = 320.dp)) {
            // Rows are keyed by user id, so ticks and rows stay matched when results change.
            // Results must not repeat an id, because LazyColumn rejects duplicate keys.
            items(searchResults, key = { it.id }) { u ->
                // The whole row toggles, so the box needs no handler of its own beyond the same toggle.
                val toggle = { selected.value = if (u.id in selected.value) selected.value - u.id else selected.value + u.id }
                Row(
                    Modifier.fillMaxWidth().clickable(onClick = toggle).padding(vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Avatar(name = u.displayName, size = 36.dp, avatarUrl = u.avatarUrl)
                    Spacer(Modifier.width(12.dp))
                    Text(u.displayName, modifier = Modifier.weight(1f), maxLines = 1)
                    // The new checked value is ignored and the same toggle flips membership, so a
                    // tap on the box or on the row has the same effect.
                    QchatCheckBox(checked = u.id in selected.value, onCheckedChange = { toggle() })
                }
            }
        }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
            TextButton(onClick = onDismiss) { Text("Отмена") }
            // The button stays disabled until at least one user is ticked. It passes the ids in
            // the selected set's iteration order.
            TextButton(onClick = { onAdd(selected.value.toList()) }, enabled = selected.value.isNotEmpty()) { Text("Добавить") }
        }
    }
}
