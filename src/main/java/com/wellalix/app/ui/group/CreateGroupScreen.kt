/*
 * Builds the screen for creating a group, or a channel when mode is "channel". Local state holds
 * the title, the optional description and slug, the search text and the chosen members. The view
 * model supplies contacts, global search results and the loading and creating flags. Every change
 * of the search text starts a view-model search, while contacts are filtered locally and global
 * results appear below them. The check button hands the collected fields, onCreated and an error
 * setter to the view model's create call.
 */
package com.wellalix.app.ui.group

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import com.wellalix.app.data.model.UserDto
import com.wellalix.app.ui.components.Avatar
import com.wellalix.app.ui.components.QchatCheckBox
import com.wellalix.app.ui.components.QchatTextField
import com.wellalix.app.ui.theme.brandAccent

/**
 * The mode parameter is compared only with "channel". The three values handed to onCreated come
 * straight from the view model's onResult callback and are not inspected here.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CreateGroupScreen(mode: String = "group", onCreated: (Long, String, String) -> Unit, onBack: () -> Unit, viewModel: CreateGroupViewModel = hiltViewModel()) {
    // Any mode other than "channel", including the default "group", gets the group labels and the
    // group rule that at least one member is required.
    val isChannel = mode == "channel"
    var title by remember { mutableStateOf("") }
    var error by remember { mutableStateOf("") }
    var description by remember { mutableStateOf("") }
    var slug by remember { mutableStateOf("") }
    var query by remember { mutableStateOf("") }
    // The selection is kept twice: the id set drives the checkboxes, the subtitle count, the
    // create guard and the member list sent on create. Every add or remove must update both this
    // set and selectedUsers, or the chips and checkboxes will disagree.
    var selectedIds by remember { mutableStateOf<Set<Long>>(emptySet()) }
    // Kotlin's Map plus operator returns an insertion-ordered map, so the chip strip shows users
    // in the order they were picked.
    var selectedUsers by remember { mutableStateOf<Map<Long, com.wellalix.app.data.model.UserDto>>(emptyMap()) }
    val contacts by viewModel.contacts.collectAsState()
    val searchResults by viewModel.searchResults.collectAsState()
    val loading by viewModel.loading.collectAsState()
    val creating by viewModel.creating.collectAsState()

    // Adds or removes the user from the selection and clears the error message.
    fun toggle(u: UserDto) {
        if (selectedIds.contains(u.id)) {
            selectedIds = selectedIds - u.id
            selectedUsers = selectedUsers - u.id
        } else {
            selectedIds = selectedIds + u.id
            selectedUsers = selectedUsers + (u.id to u)
        }
        error = ""
    }

    // The effect is keyed on the raw query, so it restarts on every keystroke and cancels a
    // still-running previous launch. The untrimmed text, including an empty string, is passed to
    // search.
    LaunchedEffect(query) { viewModel.search(query) }

    val visibleContacts = remember(contacts, query) {
        // Trimming and lowercasing happen once per contacts or query change, not per row.
        val q = query.trim().lowercase()
        if (q.isEmpty()) contacts
        else contacts.filter { u ->
            u.displayName.lowercase().contains(q) || (u.username ?: "").lowercase().contains(q.removePrefix("@"))
        }
    }
    // The global section appears only from two trimmed characters: "a" hides it, "al" shows it.
    val typingQuery = query.trim().length >= 2
    // Every contact is removed from the server results, even contacts hidden by the local filter,
    // so no user can appear in both sections.
    val globalResults = remember(searchResults, contacts) {
        val contactIds = contacts.map { it.id }.toSet()
        searchResults.filter { it.id !in contactIds }
    }

    // A channel may be created with no members, but a group needs at least one. Both need a
    // non-blank title, and no second request can start while one is running.
    val canCreate = !creating && title.isNotBlank() && (isChannel || selectedIds.isNotEmpty())

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Column {
                        Text(
                            if (isChannel) "Канал" else "Новая группа",
                            style = androidx.compose.material3.MaterialTheme.typography.titleLarge,
                            fontWeight = FontWeight.Bold,
                        )
                        // The subtitle counts selectedIds, so it tracks picks made from both
                        // contacts and global results.
                        Text(
                            if (isChannel) "Публичная лента параметров и ссылка"
                            else if (selectedIds.isEmpty()) "Выберите контакты"
                            else "Выбрано: ${selectedIds.size}",
                            fontSize = 12.sp,
                            color = androidx.compose.material3.MaterialTheme.colorScheme.outline,
                        )
                    }
                },
                navigationIcon = {
                    IconButton(onClick = onBack) { Icon(Icons.Default.ArrowBack, null) }
                },
                actions = {
                    IconButton(
                        onClick = {
                            error = ""
                            viewModel.create(
                                mode = mode,
                                title = title,
                                memberIds = selectedIds.toList(),
                                description = description.ifBlank { null },
                                slug = slug.ifBlank { null },
                                onResult = onCreated,
                                onError = { error = it },
                            )
                        },
                        enabled = canCreate,
                    ) {
                        // The spinner replaces the check icon while creating is true. The button
                        // is also disabled then, because canCreate is false.
                        if (creating) CircularProgressIndicator(
                            Modifier.size(20.dp),
                            strokeWidth = 2.dp,
                        )
                        else Icon(
                            Icons.Default.Check,
                            "Готово",
                            tint = if (canCreate) brandAccent else brandAccent.copy(alpha = 0.35f),
                        )
                    }
                },
            )
        },
    ) { padding ->
        Column(
            Modifier
                .fillMaxSize()
                .padding(padding),
        ) {
            // Editing the title clears any error, matching how toggling a member does.
            QchatTextField(
                value = title,
                onValueChange = {
                    title = it
                    error = ""
                },
                label = if (isChannel) "Название канала" else "Название группы",
                modifier = Modifier
                    .padding(horizontal = 16.dp, vertical = 8.dp),
            )

            // Only channels show description and slug. In group mode their state stays empty.
            if (isChannel) {
                QchatTextField(
                    value = description,
                    onValueChange = { description = it },
                    label = "Описание (необязательно)",
                    modifier = Modifier
                        .padding(horizontal = 16.dp, vertical = 4.dp),
                )
                QchatTextField(
                    value = slug,
                    onValueChange = { slug = it },
                    label = "@username (необязательно)",
                    modifier = Modifier
                        .padding(horizontal = 16.dp, vertical = 4.dp),
                )
                Text(
                    "После создания сразу появится ссылка-приглашение. Подписчиков можно добавить сейчас или позже.",
                    color = androidx.compose.material3.MaterialTheme.colorScheme.secondary,
                    fontSize = 12.sp,
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
                )
            }

            // Tapping a chip calls toggle on a user who is already selected, so it always removes
            // that user.
            if (selectedUsers.isNotEmpty()) {
                Row(
                    Modifier
                        .fillMaxWidth()
                        .horizontalScroll(rememberScrollState())
                        .padding(horizontal = 12.dp, vertical = 4.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    selectedUsers.values.forEach { u ->
                        Column(
                            Modifier
                                .width(64.dp)
                                .clickable { toggle(u) },
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            Box {
                                Avatar(u.displayName, size = 48.dp, avatarUrl = u.avatarUrl)
                                // Holds a small error-coloured badge with a close icon, pinned to
                                // the avatar's bottom-right corner.
                                Box(
                                    Modifier
                                        .align(Alignment.BottomEnd)
                                        .size(18.dp)
                                        .clip(CircleShape)
                                        .background(androidx.compose.material3.MaterialTheme.colorScheme.error),
                                    contentAlignment = Alignment.Center,
                                ) {
                                    Icon(
                                        androidx.compose.material.icons.Icons.Default.Close,
                                        null,
                                        modifier = Modifier.size(12.dp),
                                        tint = androidx.compose.material3.MaterialTheme.colorScheme.onError,
                                    )
                                }
                            }
                            Text(
                                u.displayName,
                                fontSize = 11.sp,
                                maxLines = 1,
                                modifier = Modifier.padding(top = 4.dp),
                            )
                        }
                    }
                }
            }

            OutlinedTextField(
                value = query,
                onValueChange = { query = it },
                leadingIcon = { Icon(Icons.Default.Search, null, tint = brandAccent) },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 6.dp),
                singleLine = true,
                placeholder = { Text(if (isChannel) "Поиск подписчиков" else "Поиск контактов") },
                shape = RoundedCornerShape(22.dp),
                colors = OutlinedTextFieldDefaults.colors(focusedBorderColor = brandAccent),
            )

            // Shows a loading bar whenever the view model's loading flag is set.
            if (loading) LinearProgressIndicator(modifier = Modifier.fillMaxWidth(), color = brandAccent)
            if (error.isNotBlank()) {
                Text(
                    error,
                    color = androidx.compose.material3.MaterialTheme.colorScheme.error,
                    fontSize = 13.sp,
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
                )
            }

            // The weight gives the list all height left below the fields, chips and search box.
            LazyColumn(Modifier.weight(1f)) {
                // Contact rows use toggle, so tapping a selected contact deselects it.
                items(visibleContacts) { u ->
                    ContactPickRow(
                        user = u,
                        selected = selectedIds.contains(u.id),
                        onClick = {
                            toggle(u)
                        },
                    )
                }
                // The header and the server results are emitted only together, and only when there
                // is at least one result not already in contacts.
                if (typingQuery && globalResults.isNotEmpty()) {
                    item {
                        Text(
                            "Все пользователи",
                            fontWeight = FontWeight.Medium,
                            fontSize = 12.sp,
                            color = androidx.compose.material3.MaterialTheme.colorScheme.outline,
                            modifier = Modifier.padding(start = 16.dp, end = 16.dp, top = 12.dp, bottom = 4.dp),
                        )
                    }
                    // Tapping a global result only ever adds the user and never removes them;
                    // removal happens through the chip strip. Clearing the query then hides the
                    // global section and restores the full contact list, while the new member
                    // stays visible as a chip.
                    items(globalResults, key = { "g${it.id}" }) { u ->
                        ContactPickRow(
                            user = u,
                            selected = selectedIds.contains(u.id),
                            onClick = {
                                if (!selectedIds.contains(u.id)) {
                                    selectedIds = selectedIds + u.id
                                    selectedUsers = selectedUsers + (u.id to u)
                                }
                                query = ""
                            },
                        )
                    }
                }
                // The empty message shows only when loading is finished, no contact matches, and
                // there is no global section to show.
                if (!loading && visibleContacts.isEmpty() && (!typingQuery || globalResults.isEmpty())) {
                    item {
                        Text(
                            when {
                                // Branch order matters here. A blank query means there are no
                                // contacts at all. A query of two or more characters means nothing
                                // matched. A single character, such as "a", gets the prompt to
                                // type more.
                                query.isBlank() -> "Контактов нет. Найдите @username выше или в Настройках → Контакты."
                                typingQuery -> "Ничего не найдено по «${query.trim()}»"
                                else -> "Введите @username или имя для поиска"
                            },
                            color = androidx.compose.material3.MaterialTheme.colorScheme.outline,
                            fontSize = 13.sp,
                            modifier = Modifier.padding(16.dp),
                        )
                    }
                }
            }
        }
    }
}

/**
 * The row and its checkbox share one onClick, and the checkbox's new value is ignored, so the
 * caller alone decides the selected state. A tap on either toggles exactly once.
 */
@Composable
internal fun ContactPickRow(
    user: com.wellalix.app.data.model.UserDto,
    selected: Boolean,
    onClick: () -> Unit,
) {
    Row(
        Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        Avatar(user.displayName, size = 48.dp, avatarUrl = user.avatarUrl)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(user.displayName, fontWeight = FontWeight.SemiBold, fontSize = 16.sp)
            // The "@" line appears only when the user has a username.
            user.username?.let { Text("@$it", color = androidx.compose.material3.MaterialTheme.colorScheme.secondary, fontSize = 13.sp) }
        }
        QchatCheckBox(
            checked = selected,
            onCheckedChange = { onClick() },
        )
    }
    // The 76 dp inset equals 16 dp row padding plus the 48 dp avatar plus the 12 dp spacer, so the
    // divider starts under the name text.
    HorizontalDivider(modifier = Modifier.padding(start = 76.dp))
}
