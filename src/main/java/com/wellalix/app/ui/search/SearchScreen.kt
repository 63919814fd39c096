/*
 * Renders a user search screen that also serves as the contacts screen when its title is
 * "Контакты". The query field's text drives `viewModel.search`, and the screen reads results,
 * recent users, phone-book matches, message hits, a channel preview and loading or error state
 * from the view model's flows. Local matches from phone-book and recent users come first, and
 * remote results not already shown follow them. In contacts mode the screen adds a phone-book sync
 * card and a one-time dialog asking for the user's own number. Tapping a user or a message sender
 * calls `viewModel.startChat`, which is given `onOpenChat` to complete navigation.
 */
package com.wellalix.app.ui.search

import android.content.Context
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Sensors
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.ScaffoldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import com.wellalix.app.data.model.UserDto
import com.wellalix.app.media.PhoneBookHelper
import com.wellalix.app.ui.components.Avatar
import com.wellalix.app.ui.components.QchatTextField
import com.wellalix.app.ui.components.StyledDisplayName
import com.wellalix.app.ui.contacts.ContactsSyncCard
import com.wellalix.app.ui.contacts.PhoneSyncPromptDialog
import com.wellalix.app.ui.components.IncomingShareDeps
import dagger.hilt.android.EntryPointAccessors
import androidx.compose.runtime.rememberCoroutineScope
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.launch
import com.wellalix.app.ui.gifts.PinnedGiftsCache
import com.wellalix.app.ui.theme.brandAccent

/**
 * `embedded` controls whether recent users are loaded. `bottomBarAware` trades the Scaffold's
 * bottom insets for a fixed 88dp bottom gap. `onOpenChatTyped` is used only when joining a
 * previewed channel.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SearchScreen(
    onOpenChat: (Long, String) -> Unit,
    onOpenChatTyped: (Long, String, String) -> Unit = { _, _, _ -> },
    onBack: (() -> Unit)? = null,
    title: String = "Поиск",
    embedded: Boolean = false,
    bottomBarAware: Boolean = false,
    initialQuery: String = "",
    viewModel: SearchViewModel = hiltViewModel(),
) {
    // The remember call has no key, so it reads `initialQuery` only on first composition; later
    // changes to that argument do not reset the text.
    var query by remember { mutableStateOf(initialQuery) }
    val results by viewModel.results.collectAsState()
    val recent by viewModel.recent.collectAsState()
    val loading by viewModel.loading.collectAsState()
    val error by viewModel.error.collectAsState()
    val channelPreview by viewModel.channelPreview.collectAsState()
    val joiningChannel by viewModel.joiningChannel.collectAsState()
    val phoneSyncing by viewModel.phoneSyncing.collectAsState()
    val phoneSyncCount by viewModel.phoneSyncCount.collectAsState()
    val phoneMatches by viewModel.phoneMatches.collectAsState()
    val context = LocalContext.current
    // Contacts mode is chosen by an exact match on the title string, so any other title gives
    // plain search without the sync card or number prompt.
    val isContactsScreen = title == "Контакты"
    // If the user denies READ_CONTACTS, the callback does nothing and no sync starts.
    val contactPermission = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        if (granted) viewModel.syncPhoneBook(context)
    }

    // The contacts screen asks once for my own number (PhoneSyncPromptDialog), so that friends
    // syncing their phone books find me; saved or dismissed, it isn't asked again.
    val promptDeps = remember(isContactsScreen) {
        // The Hilt entry point is resolved only in contacts mode; a null `promptDeps` disables the
        // whole prompt path below.
        if (isContactsScreen) EntryPointAccessors.fromApplication(context.applicationContext, IncomingShareDeps::class.java) else null
    }
    // Without deps the flow is a constant `true`, so there is no prompt. `initial = true` keeps
    // the dialog hidden until the stored preference actually emits `false`.
    val promptDone by remember(promptDeps) { promptDeps?.appPreferences()?.phoneSyncPromptDone ?: flowOf(true) }.collectAsState(initial = true)
    val promptScope = rememberCoroutineScope()
    // The dialog stays in composition while the stored flag is false; once `finish` persists
    // `true`, the collected value flips and the dialog leaves.
    if (promptDeps != null && !promptDone) {
        // The text argument is ignored, so saving and dismissing both just mark the prompt done.
        // The trailing `Unit` makes the lambda return Unit instead of the launched Job.
        val finish = { _: String -> promptScope.launch { promptDeps.appPreferences().setPhoneSyncPromptDone(true) }; Unit }
        PhoneSyncPromptDialog(promptDeps.authRepository(), onDismiss = { finish("") }, onSaved = finish)
    }

    // Syncs at once when permission is already held; otherwise the permission result arrives in
    // the launcher above, which starts the sync on grant.
    fun requestPhoneSync() {
        if (PhoneBookHelper.hasContactsPermission(context)) {
            viewModel.syncPhoneBook(context)
        } else {
            contactPermission.launch(android.Manifest.permission.READ_CONTACTS)
        }
    }

    // The effect restarts on every change of `query`, cancelling the previous run, and passes the
    // raw untrimmed text. It also fires on first composition with `initialQuery`.
    LaunchedEffect(query) { viewModel.search(query) }
    // Keyed on `embedded`, so recent users load on entry when embedded, and again if the flag
    // later becomes true.
    LaunchedEffect(embedded) {
        if (embedded) viewModel.loadRecent()
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(title) },
                navigationIcon = {
                    if (onBack != null) {
                        IconButton(onClick = onBack) {
                            Icon(
                                Icons.AutoMirrored.Filled.ArrowBack,
                                contentDescription = "Назад",
                            )
                        }
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.background,
                ),
            )
        },
        containerColor = MaterialTheme.colorScheme.background,
        contentWindowInsets = if (bottomBarAware) {
            // Bottom insets are left out here because the Column below reserves a fixed 88dp at
            // the bottom instead.
            WindowInsets.safeDrawing.only(WindowInsetsSides.Horizontal + WindowInsetsSides.Top)
        } else {
            ScaffoldDefaults.contentWindowInsets
        },
    ) { padding ->
        Column(
            Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(bottom = if (bottomBarAware) 88.dp else 0.dp),
        ) {
            // The search action calls `search` with the current text as well, in addition to the
            // LaunchedEffect that already runs on each edit.
            QchatTextField(
                value = query,
                onValueChange = { query = it },
                label = "Поиск",
                modifier = Modifier.padding(16.dp),
                placeholder = "Поиск по @username или имени",
                imeAction = ImeAction.Search,
                keyboardActions = KeyboardActions(
                    onSearch = { viewModel.search(query) },
                ),
            )

            // The same under-two-character threshold as `showRecent` below applies, so the sync
            // card shows only while the recent list is on screen.
            if (isContactsScreen && query.length < 2) {
                ContactsSyncCard(
                    syncing = phoneSyncing,
                    lastCount = phoneSyncCount,
                    onSync = { requestPhoneSync() },
                    modifier = Modifier
                        .padding(horizontal = 16.dp)
                        .padding(bottom = 8.dp),
                )
            }

            if (loading) {
                LinearProgressIndicator(
                    Modifier.fillMaxWidth(),
                    color = brandAccent,
                )
            }
            // `error!!` is needed because `error` is a delegated property that does not
            // smart-cast; the check above has already ruled out null.
            if (!error.isNullOrBlank()) {
                Text(
                    error!!,
                    color = MaterialTheme.colorScheme.error,
                    fontSize = 13.sp,
                    modifier = Modifier.padding(horizontal = 16.dp),
                )
            }

            // The card appears whenever the view model exposes a channel preview, independent of
            // which list state is chosen below.
            channelPreview?.let { ch ->
                Card(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp, vertical = 8.dp),
                ) {
                    Column(Modifier.padding(16.dp)) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Column(Modifier.weight(1f)) {
                                Text(ch.title.orEmpty(), fontWeight = FontWeight.SemiBold, maxLines = 2)
                                Text(
                                    "@${ch.slug.orEmpty()}",
                                    fontSize = 13.sp,
                                    color = MaterialTheme.colorScheme.secondary,
                                )
                            }
                            Text(
                                "Канал",
                                fontSize = 11.sp,
                                color = brandAccent,
                            )
                        }
                        // The button is disabled while `joiningChannel` is true, so repeated taps
                        // cannot start overlapping joins.
                        Button(
                            onClick = {
                                viewModel.joinChannel { id, title ->
                                    // The channel opens only if joinChannel invokes this callback.
                                    onOpenChatTyped(id, title, "channel")
                                }
                            },
                            enabled = !joiningChannel,
                            modifier = Modifier.padding(top = 8.dp),
                        ) {
                            Text("Вступить")
                        }
                    }
                }
            }

            val messageResults by viewModel.messageResults.collectAsState()
            // `showRecent` uses the raw length while `q` is trimmed. For example, " a " has length
            // 3, so recent mode is off, but `q` is "a" (length 1), so `localMatches` is empty and
            // the list shows only remote results.
            val showRecent = query.length < 2
            val q = query.trim().lowercase()
            // Phone matches are listed before recent users, and `distinctBy` keeps the first entry
            // for each id. So a user in both lists appears once, as the phone-book entry.
            val localMatches = remember(q, recent, phoneMatches) {
                if (q.length < 2) emptyList()
                else {
                    (phoneMatches + recent).filter { dto -> dto.search(q) }.distinctBy { it.id }
                }
            }
            // Remote results already matched locally are dropped, so local rows come first without
            // repeats. For example, local ids {1, 2} and results [2, 3] give `remoteOnly` [3] and
            // `contactRows` [1, 2, 3]. This also keeps the raw-id keys used below unique across
            // the two lists.
            val remoteOnly = remember(results, localMatches) {
                val ids = localMatches.map { it.id }.toSet()
                results.filter { it.id !in ids }
            }
            val contactRows = if (showRecent) recent else localMatches + remoteOnly
            // The phone section appears only in recent mode; while a query is active, phone
            // matches reach the list through `localMatches` instead.
            val showPhoneSection = showRecent && phoneMatches.isNotEmpty()

            when {
                // This hint shows only when there is nothing at all to list in recent mode and no
                // load is running. If a load is running, the empty LazyColumn branch is used
                // instead.
                showRecent && recent.isEmpty() && !showPhoneSection && !loading ->
                    Box(
                        Modifier
                            .weight(1f)
                            .fillMaxWidth(),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            "Начните вводить имя или @username — похожие появятся сразу",
                            color = MaterialTheme.colorScheme.secondary,
                            textAlign = TextAlign.Center,
                        )
                    }

                // While loading, the not-found text is suppressed, so an empty list sits under the
                // progress bar until results arrive.
                !showRecent && contactRows.isEmpty() && messageResults.isEmpty() && !loading ->
                    Box(
                        Modifier
                            .weight(1f)
                            .fillMaxWidth(),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            "Никого не найдено",
                            color = MaterialTheme.colorScheme.secondary,
                        )
                    }

                else ->
                    LazyColumn(Modifier.weight(1f).fillMaxWidth()) {
                        if (showPhoneSection) {
                            item {
                                Text(
                                    "В телефоне",
                                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                                    fontSize = 13.sp,
                                    color = MaterialTheme.colorScheme.secondary,
                                )
                            }
                            // The "phone-" and "recent-" key prefixes let the same user appear in
                            // both sections without a LazyColumn key collision.
                            items(phoneMatches, key = { "phone-${it.id}" }) { user ->
                                ContactRow(dto = user, onClick = { viewModel.startChat(user, onOpenChat) })
                            }
                        }
                        // This header appears only when both sections are present, so it separates
                        // the recent list from the phone list above it.
                        if (showRecent && phoneMatches.isNotEmpty() && recent.isNotEmpty()) {
                            item {
                                Text(
                                    "Недавние",
                                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                                    fontSize = 13.sp,
                                    color = MaterialTheme.colorScheme.secondary,
                                )
                            }
                        }
                        if (showRecent) {
                            items(recent, key = { "recent-${it.id}" }) { user ->
                                ContactRow(dto = user, onClick = { viewModel.startChat(user, onOpenChat) })
                            }
                        } else {
                            // Rows are keyed by the bare id here. That stays unique because
                            // `localMatches` is deduplicated and `remoteOnly` excludes ids already
                            // among local matches.
                            items(contactRows, key = { it.id }) { user ->
                                ContactRow(dto = user, onClick = { viewModel.startChat(user, onOpenChat) })
                            }
                            if (messageResults.isNotEmpty()) {
                                item {
                                    Text(
                                        "Сообщения",
                                        modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                                        fontSize = 13.sp,
                                        color = MaterialTheme.colorScheme.secondary,
                                    )
                                }
                                // The "msg-" prefix keeps message keys apart from the bare user
                                // keys in the same list.
                                items(messageResults, key = { "msg-${it.id}" }) { msg ->
                                    Row(
                                        Modifier
                                            .fillMaxWidth()
                                            .clickable {
                                                // The tap opens a chat with the message's sender
                                                // rather than locating the message. A message with
                                                // no sender ignores taps.
                                                msg.sender?.let { viewModel.startChat(it, onOpenChat) }
                                            }
                                            .padding(horizontal = 16.dp, vertical = 12.dp),
                                        verticalAlignment = Alignment.CenterVertically,
                                    ) {
                                        // The gift key is looked up by `senderId`, while the name
                                        // and picture come from the `sender` object, which may be
                                        // null.
                                        Avatar(
                                            name = msg.sender?.displayName.orEmpty(),
                                            size = 44.dp,
                                            avatarUrl = msg.sender?.avatarUrl,
                                            giftKey = PinnedGiftsCache.get(msg.senderId),
                                        )
                                        Spacer(Modifier.width(12.dp))
                                        Column(Modifier.weight(1f)) {
                                            androidx.compose.foundation.layout.Row(
                                                verticalAlignment = Alignment.CenterVertically,
                                            ) {
                                                Text(
                                                    msg.sender?.displayName.orEmpty(),
                                                    fontWeight = FontWeight.SemiBold,
                                                    fontSize = 14.sp,
                                                    maxLines = 1,
                                                    modifier = Modifier.weight(1f),
                                                )
                                                // Only channel posts carry a view count.
                                                if (msg.channelViewCount != null) {
                                                    // The fixed 16dp column centres the 14dp icon so the
                                                    // header row keeps a steady height next to the
                                                    // one-line name.
                                                    Column(
                                                        verticalArrangement = Arrangement.Center,
                                                        modifier = Modifier.size(16.dp),
                                                    ) {
                                                        Icon(
                                                            Icons.Default.Sensors,
                                                            contentDescription = "Канал",
                                                            tint = brandAccent,
                                                            modifier = Modifier.size(14.dp),
                                                        )
                                                    }
                                                }
                                            }
                                            Text(
                                                msg.body,
                                                color = MaterialTheme.colorScheme.secondary,
                                                fontSize = 13.sp,
                                                maxLines = 2,
                                            )
                                        }
                                    }
                                }
                            }
                        }
                    }
            }
        }
    }
}

/** Локальное совпадение: имя, username или @username содержат запрос. */
private fun UserDto.search(q: String): Boolean {
    // `q` arrives already trimmed and lowercased by the caller, so only the user's fields are
    // lowercased here, using the default locale. The `@` form lets a query typed with the at sign
    // match: "@ann" matches username "Anna" through "@anna". A null username becomes "", and "@"
    // alone never matches because `q` has at least two characters.
    val name = displayName.lowercase()
    val uname = username?.lowercase().orEmpty()
    return name.contains(q) || uname.contains(q) || "@$uname".contains(q)
}

/**
 * This row is shared by the phone, recent and search result lists, and each passes its own
 * `startChat` callback as `onClick`.
 */
@Composable
private fun ContactRow(dto: UserDto, onClick: () -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Avatar(
            name = dto.displayName,
            size = 48.dp,
            avatarUrl = dto.avatarUrl,
            frame = dto.avatarFrame,
            giftKey = PinnedGiftsCache.get(dto.id),
        )
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            StyledDisplayName(
                text = dto.displayName,
                nameColor = dto.nameColor,
                namePlate = dto.namePlate,
                fontWeight = FontWeight.SemiBold,
                fontSize = 16.sp,
            )
            // The status line is omitted when the status is blank, so rows differ in height
            // depending on which optional lines they have.
            if (dto.statusText.isNotBlank()) {
                Text(
                    text = dto.statusText,
                    color = brandAccent,
                    fontSize = 13.sp,
                    maxLines = 1,
                )
            }
            // The username line shows only when a username exists, prefixed with @ to match the
            // search format.
            dto.username?.let { uname ->
                Text(
                    "@$uname",
                    color = MaterialTheme.colorScheme.secondary,
                    fontSize = 14.sp,
                )
            }
        }
    }
}
