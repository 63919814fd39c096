/*
 * Builds the chats tab from the view model's flows. Each flow is collected as Compose state, and
 * the screen's own UI state lives in remembered MutableStates. That state covers which chat the
 * action sheet is for, delete confirmation, folder selection, filter text and the open dialogs.
 * The holders are passed by reference to helpers that read or set them. The visible list is
 * recomputed on each recomposition by filtering chats through the archive view, the selected
 * folder and the filter text. Chat actions run through chatForAction and showDeleteConfirm: the
 * sheet shows while the flag is false and the delete dialog while it is true.
 */
package com.wellalix.app.ui.chats

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Archive
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.FolderOff
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.NotificationsOff
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.ScaffoldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import com.wellalix.app.data.local.ChatAppearancePrefs
import com.wellalix.app.data.model.ChatDto
import com.wellalix.app.data.model.ChatFolderDto
import com.wellalix.app.data.model.UserDto
import com.wellalix.app.ui.components.Avatar
import com.wellalix.app.ui.components.GlassCapsuleSheet
import com.wellalix.app.ui.components.MuteDurationSheet
import com.wellalix.app.ui.i18n.L10n
import com.wellalix.app.ui.qpay.QpayBalanceStore
import com.wellalix.app.ui.qpay.QpayWalletClient
import com.wellalix.app.ui.stars.StarsBalanceStore
import com.wellalix.app.ui.stars.StarsPremiumSheet
import com.wellalix.app.ui.i18n.LocalL10n
import com.wellalix.app.ui.theme.brandAccent
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import androidx.compose.material3.ListItem
import androidx.compose.ui.platform.SoftwareKeyboardController

/**
 * The chats tab: top bar with the connecting wordmark and the inline filter, the announcement
 * banner, folder chips, the stories strip, the archived toggle and the chat rows. Rows, dialogs
 * and sheets are this package's parts; this function holds their state and hands it to them.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ChatsScreen(
    onChatClick: (chatId: Long, title: String, type: String) -> Unit,
    onChatInfoClick: (chatId: Long, title: String, type: String, avatarUrl: String?) -> Unit,
    onOpenContacts: () -> Unit,
    onCreateGroup: () -> Unit,
    onCreateChannel: () -> Unit,
    onStoryClick: (userId: Long, username: String) -> Unit,
    onCreateStory: () -> Unit,
    onOpenFavorites: () -> Unit,
    onOpenWallet: () -> Unit,
    isTabVisible: Boolean,
    selfAvatarUrl: String?,
    selfAvatarFrame: String?,
    selfDisplayName: String,
    viewModel: ChatsViewModel,
    bottomBarAware: Boolean = false,
) {
    val l10n = LocalL10n.current
    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }
    val keyboard = LocalSoftwareKeyboardController.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // The context is needed only by the wallet balance store and client in the visibility effect.
    val context = LocalContext.current

    val chats = viewModel.chats.collectAsState()
    val currentUserId = viewModel.currentUserId.collectAsState()
    val pinnedChatIds = viewModel.pinnedChatIds.collectAsState()
    val mutedChatIds = viewModel.mutedChatIds.collectAsState()
    val archivedChatIds = viewModel.archivedChatIds.collectAsState()
    val drafts = viewModel.drafts.collectAsState()
    val draftAttach = viewModel.draftAttach.collectAsState()
    val typingLabels = viewModel.typingLabels.collectAsState()
    val appearance = viewModel.appearance.collectAsState()
    val folders = viewModel.folders.collectAsState()
    val statuses = viewModel.statuses.collectAsState()
    val readyStatusIds = viewModel.readyStatusIds.collectAsState()
    val announcement = viewModel.announcement.collectAsState()
    val error = viewModel.error.collectAsState()

    // A non-null chatForAction opens that chat's action sheet. It stays set while the delete
    // dialog shows, so the dialog knows which chat to delete.
    val chatForAction = remember { mutableStateOf<ChatDto?>(null) }
    val showDeleteConfirm = remember { mutableStateOf(false) }
    val muteSheetChat = remember { mutableStateOf<ChatDto?>(null) }
    val showArchived = remember { mutableStateOf(false) }
    val showFabMenu = remember { mutableStateOf(false) }
    val searchExpanded = remember { mutableStateOf(false) }
    // The filter text is kept separate from searchExpanded. clearSearchFilter resets both.
    val chatFilter = remember { mutableStateOf("") }
    val searchFocus = remember { FocusRequester() }
    // A null selectedFolderId means the "all chats" chip is selected.
    val selectedFolderId = remember { mutableStateOf<Long?>(null) }
    val folderMenu = remember { mutableStateOf<ChatFolderDto?>(null) }
    // A null folderEditor means the editor is closed; otherwise it is Create or Edit of one folder
    // id.
    val folderEditor = remember { mutableStateOf<FolderEditorTarget?>(null) }
    // The rename dialog is open while this id is non-null, and renameFolderText holds the name
    // being edited.
    val renameFolderId = remember { mutableStateOf<Long?>(null) }
    val renameFolderText = remember { mutableStateOf("") }
    val deleteFolderConfirm = remember { mutableStateOf<ChatFolderDto?>(null) }
    val announcementReply = remember { mutableStateOf("") }
    // Only the lifecycle/socket effect below writes this value; the wordmark reads it.
    val wsConnecting = remember { mutableStateOf(false) }
    val showStarsSheet = remember { mutableStateOf(false) }
    val starsMe = StarsBalanceStore.me.collectAsState()
    val qpayBal = QpayBalanceStore.balance.collectAsState()
    // Whitespace-only text counts as no filter, so a stray space does not hide every chat.
    val filterActive = chatFilter.value.isNotBlank()
    // This result callback is built once and kept across recompositions. It holds the scope, the
    // snackbar host and folderEditor, and the folder, announcement-reply and mute actions all
    // report through it.
    val showResult = remember { FolderEditorSnackbar(scope, snackbarHostState, folderEditor) }

    // The wordmark says "connecting" only while the app is in the foreground and the socket is down.
    LaunchedEffect(lifecycleOwner) {
        // The effect is keyed on lifecycleOwner, so the collection restarts only for a new owner.
        // WsConnectingCallback is the combining function for the three values.
        combine(
            lifecycleOwner.lifecycle.currentStateFlow.map { it.isAtLeast(Lifecycle.State.STARTED) },
            viewModel.wsConnected,
            WsConnectingCallback,
        ).collect { wsConnecting.value = it }
    }
    // The top bar's chips: the stars balance and the wallet balance (the cached one first).
    LaunchedEffect(isTabVisible) {
        // The effect reruns each time isTabVisible changes, so the balances refresh whenever the
        // tab becomes visible again. A hidden tab does nothing.
        if (!isTabVisible) return@LaunchedEffect
        // A failed stars request is swallowed, and the store keeps its previous balance.
        runCatching { viewModel.api.getStarsMe() }.onSuccess { StarsBalanceStore.apply(it) }
        QpayBalanceStore.hydrate(context)
        QpayWalletClient.refreshBalance(viewModel.api, context)
    }
    // The effect is keyed on the error value itself, so the same message arriving twice in a row
    // is not shown again.
    LaunchedEffect(error.value) { error.value?.let { snackbarHostState.showSnackbar(it) } }

    // The folder is null both with no selection and when the selected id no longer exists. In both
    // cases no folder filtering is applied.
    val folder = folders.value.firstOrNull { it.id == selectedFolderId.value }
    // A chat counts as archived if its id is in the local set or the server flag is set, and it
    // shows only in the matching view. The query is trimmed, so "  Анна " matches "Анна Петрова"
    // ignoring case.
    val visible = chats.value.filter { chat ->
        (chat.id in archivedChatIds.value || chat.isArchived) == showArchived.value &&
            (folder == null || chat.id in folder.chatIds) &&
            (!filterActive || chatTitleOf(chat, currentUserId.value).contains(chatFilter.value.trim(), ignoreCase = true))
    }

    Scaffold(
        snackbarHost = { SnackbarHost(snackbarHostState) },
        topBar = {
            TopAppBar(
                title = { WsConnectingWordmark(wsConnecting)() },
                actions = {
                    IconButton(
                        onClick = onOpenFavorites,
                        modifier = Modifier.semantics { contentDescription = l10n.favorites },
                        content = ComposableSingletonsChatsScreenKt.favoritesIcon,
                    )
                    ChatsScreenTopBarActions(
                        onOpenWallet, showStarsSheet, starsMe, qpayBal, filterActive, scope, searchExpanded, keyboard,
                        chatFilter, searchFocus,
                    )(this)
                },
            )
        },
        // Under MainShell's glass bottom bar the button and the list's end keep 88 dp above it, as the
        // other tabs do; the bar stands in for the bottom inset.
        contentWindowInsets = if (bottomBarAware) {
            WindowInsets.safeDrawing.only(WindowInsetsSides.Horizontal + WindowInsetsSides.Top)
        } else {
            ScaffoldDefaults.contentWindowInsets
        },
        floatingActionButton = {
            FloatingActionButton(
                onClick = remember { FabMenuOpenAction(showFabMenu) },
                modifier = Modifier.padding(bottom = if (bottomBarAware) 88.dp else 0.dp),
                containerColor = brandAccent,
                content = ComposableSingletonsChatsScreenKt.composeIcon,
            )
        },
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            // The field shows only while search is expanded; collapsing it through
            // clearSearchFilter also empties the filter.
            if (searchExpanded.value) {
                OutlinedTextField(
                    value = chatFilter.value,
                    onValueChange = { chatFilter.value = it },
                    placeholder = { Text(l10n.searchChats) },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp).focusRequester(searchFocus),
                )
            }
            // The announcement card shows while the view model holds an announcement.
            announcement.value?.let { a ->
                Card(Modifier.fillMaxWidth().padding(12.dp)) {
                    Column(Modifier.padding(12.dp)) {
                        Text(a.text)
                        OutlinedTextField(
                            value = announcementReply.value,
                            onValueChange = { announcementReply.value = it },
                            placeholder = ComposableSingletonsChatsScreenKt.announcementReplyPlaceholder,
                            modifier = Modifier.fillMaxWidth(),
                        )
                        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                            // The reply field is cleared only when the reply succeeds, but the
                            // result message is shown either way.
                            TextButton(
                                onClick = {
                                    viewModel.replyAnnouncement(announcementReply.value) { ok, msg ->
                                        if (ok) announcementReply.value = ""
                                        showResult(false, msg)
                                    }
                                },
                                enabled = announcementReply.value.isNotBlank(),
                                content = ComposableSingletonsChatsScreenKt.announcementReplyLabel,
                            )
                            // Dismissing is left entirely to the view model; the card goes away
                            // once announcement becomes null.
                            TextButton(onClick = viewModel::dismissAnnouncement, content = ComposableSingletonsChatsScreenKt.announcementDismissLabel)
                        }
                    }
                }
            }
            // The chips write selectedFolderId directly. Long presses and "+" open the folder menu
            // and the editor through their state holders.
            FolderChips(
                folders = folders.value,
                selectedFolderId = selectedFolderId,
                l10n = l10n,
                onNewFolder = { folderEditor.value = FolderEditorTarget.Create },
                onFolderLongClick = { folderMenu.value = it },
            )
            // The 88 dp end padding keeps the last row clear of the glass bottom bar, matching the
            // button's offset.
            LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = if (bottomBarAware) 88.dp else 0.dp)) {
                item {
                    // Only statuses whose ids are in readyStatusIds reach the strip.
                    StoriesStrip(
                        statuses = statuses.value.filter { it.id in readyStatusIds.value },
                        selfAvatarUrl = selfAvatarUrl,
                        selfAvatarFrame = selfAvatarFrame,
                        selfDisplayName = selfDisplayName,
                        onStoryClick = onStoryClick,
                        onCreateStory = onCreateStory,
                    )
                }
                // The toggle item is built with the archive state and invoked with this item's
                // LazyItemScope.
                item { ArchivedToggleItem(archivedChatIds, showArchived, l10n).invoke(this) }
                // The empty-state item still comes after the stories strip and the archive toggle.
                if (visible.isEmpty()) item(content = ComposableSingletonsChatsScreenKt.noChatsItem)
                // The row content is built once per list composition and is shared by every row
                // index.
                val row = ChatListRowContent(
                    visible, currentUserId, pinnedChatIds, mutedChatIds, drafts, draftAttach, typingLabels,
                    appearance, onChatClick, onChatInfoClick, chatForAction, viewModel, showDeleteConfirm,
                    archivedChatIds,
                )
                // Rows are keyed by chat id, so a row keeps its state when the list reorders. Ids
                // in visible must be unique, because LazyColumn rejects duplicate keys.
                items(count = visible.size, key = { visible[it].id }) { row.invoke(this, it) }
            }
        }
    }

    val actionChat = chatForAction.value
    // The sheet and the delete dialog never show together; ShowDeleteConfirmAction switches from
    // one to the other without clearing chatForAction.
    if (actionChat != null && !showDeleteConfirm.value) {
        // Pinned and archived states combine the local id sets with the server flags, as the list
        // filter does, so the labels match the chat's current state.
        val pinned = actionChat.id in pinnedChatIds.value || actionChat.isPinned
        val archived = actionChat.id in archivedChatIds.value || actionChat.isArchived
        ModalBottomSheet(onDismissRequest = { chatForAction.value = null }) {
            Column(Modifier.padding(bottom = 24.dp)) {
                Text(
                    chatTitleOf(actionChat, currentUserId.value),
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                    fontSize = 16.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                FolderMenuRow(Icons.Default.PushPin, if (pinned) "Открепить" else "Закрепить", TogglePinAction(viewModel, actionChat, chatForAction))
                FolderMenuRow(Icons.Default.NotificationsOff, "Без звука", OpenMuteSheetAction(actionChat, muteSheetChat, chatForAction))
                FolderMenuRow(
                    Icons.Default.Archive,
                    if (archived) "Разархивировать" else "В архив",
                    ArchiveChatAction(actionChat, viewModel, scope, archivedChatIds, chatForAction, snackbarHostState),
                )
                // Each folder gives one row: remove if the chat is already in that folder, add
                // otherwise.
                folders.value.forEach { f ->
                    if (actionChat.id in f.chatIds) {
                        FolderMenuRow(
                            Icons.Default.FolderOff, "${l10n.removeFromFolder} «${f.name}»",
                            RemoveChatFromFolderAction(viewModel, f.id, actionChat, scope, snackbarHostState, chatForAction),
                        )
                    } else {
                        FolderMenuRow(
                            Icons.Default.Folder, "В папку «${f.name}»",
                            AddChatToFolderAction(viewModel, f, actionChat, scope, chatForAction, snackbarHostState),
                        )
                    }
                }
                FolderMenuRow(Icons.Default.Delete, l10n.delete, ShowDeleteConfirmAction(showDeleteConfirm), destructive = true)
            }
        }
    }
    // The dialog reuses actionChat captured above.
    if (actionChat != null && showDeleteConfirm.value) {
        AlertDialog(
            onDismissRequest = CloseDeleteConfirm(showDeleteConfirm),
            title = { Text(l10n.deleteChatTitle) },
            text = { Text(chatTitleOf(actionChat, currentUserId.value)) },
            confirmButton = {
                Row {
                    // "Delete for me" is always offered.
                    TextButton(onClick = DeleteChatAction(actionChat, viewModel, showDeleteConfirm, chatForAction, scope, snackbarHostState)) {
                        Text(l10n.deleteForMe)
                    }
                    // Deleting for everyone is offered only for private chats or when the user's
                    // role is "owner".
                    if (actionChat.type == "private" || actionChat.myRole == "owner") {
                        TextButton(
                            onClick = DeleteChatAction(actionChat, viewModel, showDeleteConfirm, chatForAction, scope, snackbarHostState, forEveryone = true),
                        ) { Text(l10n.delete, color = MaterialTheme.colorScheme.error) }
                    }
                }
            },
            dismissButton = { TextButton(onClick = CloseDeleteConfirm(showDeleteConfirm)) { Text(l10n.cancel) } },
        )
    }
    if (showStarsSheet.value) StarsPremiumSheet(viewModel.api) { showStarsSheet.value = false }
    // A chat counts as muted if its id is in the local set or the server reports a mutedUntil.
    muteSheetChat.value?.let { chat ->
        val muted = chat.id in mutedChatIds.value || chat.mutedUntil != null
        MuteDurationSheet(
            chatTitle = chatTitleOf(chat, currentUserId.value),
            currentlyMuted = muted,
            onDismiss = { muteSheetChat.value = null },
            onSelectMinutes = { minutes -> viewModel.muteChat(chat.id, minutes) { _, msg -> showResult(false, msg) } },
        )
    }
    if (showFabMenu.value) {
        GlassCapsuleSheet(onDismiss = FabMenuCloseAction(showFabMenu)) {
            // The sheet content is built with the FAB callbacks and showFabMenu, then invoked
            // inside the sheet's scope.
            with(FabMenuSheetContent(l10n, onOpenContacts, onCreateGroup, onCreateChannel, showFabMenu)) { invoke() }
        }
    }
    folderMenu.value?.let { f ->
        ModalBottomSheet(onDismissRequest = { folderMenu.value = null }) {
            // The menu receives the editor, rename and delete-confirm holders, so choosing an item
            // opens the matching dialog below.
            FolderMenuContent(f, l10n, folderMenu, folderEditor, renameFolderId, renameFolderText, deleteFolderConfirm)()
        }
    }
    // The editor dialog is open while folderEditor is set. onSave sends Create and Edit to
    // different view-model calls.
    folderEditor.value?.let { target ->
        FolderEditorDialog(
            target = target,
            folders = folders.value,
            chats = chats.value,
            currentUserId = currentUserId.value,
            l10n = l10n,
            onDismiss = { folderEditor.value = null },
            onSave = { name, ids ->
                when (target) {
                    FolderEditorTarget.Create -> viewModel.createFolder(name, ids, showResult)
                    is FolderEditorTarget.Edit -> viewModel.updateFolder(target.folderId, name, ids, showResult)
                }
            },
        )
    }
    // Save closes the dialog before the request, and the outcome arrives through showResult. Save
    // is disabled while the name is blank.
    renameFolderId.value?.let { id ->
        AlertDialog(
            onDismissRequest = { renameFolderId.value = null },
            title = { Text(l10n.renameFolder) },
            text = {
                OutlinedTextField(
                    value = renameFolderText.value,
                    onValueChange = FolderEditorNameLambda(renameFolderText),
                    label = { Text(l10n.folderName) },
                    singleLine = true,
                )
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        renameFolderId.value = null
                        viewModel.updateFolder(id, renameFolderText.value, null, showResult)
                    },
                    enabled = renameFolderText.value.isNotBlank(),
                ) { Text(l10n.save) }
            },
            dismissButton = { TextButton(onClick = { renameFolderId.value = null }) { Text(l10n.cancel) } },
        )
    }
    // If the deleted folder is the selected one, the selection is cleared first, so the chips fall
    // back to "all chats".
    deleteFolderConfirm.value?.let { f ->
        AlertDialog(
            onDismissRequest = ClearDeleteFolderConfirm(deleteFolderConfirm),
            title = { Text("${l10n.deleteFolder} «${f.name}»?") },
            confirmButton = {
                TextButton(onClick = {
                    deleteFolderConfirm.value = null
                    if (selectedFolderId.value == f.id) selectedFolderId.value = null
                    viewModel.deleteFolder(f.id, showResult)
                }) { Text(l10n.delete, color = MaterialTheme.colorScheme.error) }
            },
            dismissButton = { TextButton(onClick = ClearDeleteFolderConfirm(deleteFolderConfirm)) { Text(l10n.cancel) } },
        )
    }
}

/** "Все" plus one chip per folder; a long press opens the folder's menu, "+" creates a folder. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun FolderChips(
    folders: List<ChatFolderDto>,
    selectedFolderId: MutableState<Long?>,
    l10n: L10n,
    onNewFolder: () -> Unit,
    onFolderLongClick: (ChatFolderDto) -> Unit,
) {
    // The list is built as one "all" chip, then one chip per folder keyed by id, then the "+"
    // button.
    LazyRow(
        contentPadding = PaddingValues(horizontal = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        item {
            // The "all" chip is selected exactly when selectedFolderId is null.
            FilterChip(
                selected = selectedFolderId.value == null,
                onClick = { selectedFolderId.value = null },
                label = { Text(l10n.allChats) },
            )
        }
        items(folders, key = { it.id }) { f ->
            FilterChip(
                selected = selectedFolderId.value == f.id,
                onClick = { selectedFolderId.value = f.id },
                label = {
                    Text(
                        f.name,
                        modifier = Modifier.combinedClickable(
                            onClick = { selectedFolderId.value = f.id },
                            onLongClick = { onFolderLongClick(f) },
                        ),
                    )
                },
            )
        }
        item {
            IconButton(onClick = onNewFolder) { Icon(Icons.Default.Add, contentDescription = l10n.newFolder) }
        }
    }
}

/** "Мои" first (opens the story editor), then one avatar per user with a ready story. */
@Composable
private fun StoriesStrip(
    statuses: List<com.wellalix.app.data.model.StatusDto>,
    selfAvatarUrl: String?,
    selfAvatarFrame: String?,
    selfDisplayName: String,
    onStoryClick: (Long, String) -> Unit,
    onCreateStory: () -> Unit,
) {
    // groupBy keeps users in the order their first status appears, which sets the avatar order.
    val byUser = statuses.groupBy { it.userId }
    LazyRow(
        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item {
            StoryAvatar(selfDisplayName, selfAvatarUrl, selfAvatarFrame, onCreateStory)
        }
        items(byUser.keys.toList(), key = { it }) { userId ->
            val user = byUser.getValue(userId).firstNotNullOfOrNull { it.user }
            val name = user?.displayName ?: user?.username ?: "$userId"
            // The click passes the username, or the shown name when there is none.
            StoryAvatar(name, user?.avatarUrl, null) { onStoryClick(userId, user?.username ?: name) }
        }
    }
}

/**
 * Draws a fixed 64 dp column with the avatar above a one-line name, so long names end in an
 * ellipsis instead of widening the strip.
 */
@Composable
private fun StoryAvatar(name: String, avatarUrl: String?, frame: String?, onClick: () -> Unit) {
    Column(
        Modifier.width(64.dp).clickable(onClick = onClick),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Avatar(name, 56.dp, avatarUrl = avatarUrl, frame = frame)
        Text(name, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/** Create or edit a folder: [FolderEditorDialogContent] (its name, a search over the chats and a check per chat) in a dialog. */
@Composable
private fun FolderEditorDialog(
    target: FolderEditorTarget,
    folders: List<ChatFolderDto>,
    chats: List<ChatDto>,
    currentUserId: Long,
    l10n: L10n,
    onDismiss: () -> Unit,
    onSave: (String, List<Long>) -> Unit,
) {
    // editing is null for Create, and also for an Edit whose folder id is not in the list. In both
    // cases the dialog shows the "new folder" title and the create label.
    val editing = (target as? FolderEditorTarget.Edit)?.let { t -> folders.firstOrNull { it.id == t.folderId } }
    // The remembered fields are keyed on target, so opening the editor for a different folder
    // resets the name, search, selection and saving flag.
    val name = remember(target) { mutableStateOf(editing?.name.orEmpty()) }
    val query = remember(target) { mutableStateOf("") }
    val selected = remember(target) { mutableStateOf(editing?.chatIds?.toSet().orEmpty()) }
    val saving = remember(target) { mutableStateOf(false) }
    // The chat search trims the query and ignores case, as the main filter does.
    val filtered = chats.filter { query.value.isBlank() || chatTitleOf(it, currentUserId).contains(query.value.trim(), ignoreCase = true) }
    Dialog(onDismissRequest = onDismiss) {
        Surface(shape = RoundedCornerShape(24.dp), color = MaterialTheme.colorScheme.surface) {
            FolderEditorDialogContent(
                title = if (editing == null) l10n.newFolder else l10n.editFolderChats,
                name = name,
                nameHint = l10n.folderName,
                query = query,
                searchHint = l10n.searchChats,
                selected = selected,
                filtered = filtered,
                currentUserId = currentUserId,
                saving = saving,
                confirmLabel = if (editing == null) l10n.create else l10n.save,
                cancelLabel = l10n.cancel,
                onDismiss = onDismiss,
                onSave = onSave,
            )
        }
    }
}

/** One row of the chat and folder menus; [destructive] paints it in the error colour. */
@Composable
internal fun FolderMenuRow(icon: ImageVector, label: String, onClick: () -> Unit, destructive: Boolean = false) {
    // Both the label and the icon take the error colour for destructive rows.
    val color = if (destructive) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface
    ListItem(
        headlineContent = { Text(label, color = color) },
        leadingContent = { Icon(icon, contentDescription = null, tint = color) },
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick),
    )
}

/** The other member of a private chat; null for groups and channels. */
internal fun privatePeer(chat: ChatDto, currentUserId: Long): UserDto? =
    if (chat.type == "private") chat.members.firstOrNull { it.id != currentUserId } ?: chat.members.firstOrNull() else null

/** The name the filter and the dialogs use: the peer's name for private chats, else the title. */
private fun chatTitleOf(chat: ChatDto, currentUserId: Long): String =
    privatePeer(chat, currentUserId)?.displayName ?: chat.title ?: "Чат"

/**
 * These small accessors read or write a state holder at call time, so helpers that receive State
 * objects see current values.
 */
internal fun currentUserIdOf(state: State<Long>): Long = state.value
internal fun appearanceOf(state: State<ChatAppearancePrefs>): ChatAppearancePrefs = state.value
internal fun archivedChatIdsOf(state: State<Set<Long>>): Set<Long> = state.value
internal fun showArchivedOf(state: State<Boolean>): Boolean = state.value
internal fun setShowDeleteConfirm(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun setChatForAction(state: MutableState<ChatDto?>, chat: ChatDto?) { state.value = chat }

/** Closes the inline filter: the text goes, the field folds and the keyboard hides. */
internal fun clearSearchFilter(
    keyboard: SoftwareKeyboardController?,
    chatFilter: MutableState<String>,
    searchExpanded: MutableState<Boolean>,
) {
    // The keyboard is hidden before the field collapses, then the text is cleared so the full list
    // returns.
    keyboard?.hide()
    chatFilter.value = ""
    searchExpanded.value = false
}

/**
 * Each call flips between the archive view and the main list.
 */
internal fun toggleArchivedClick(showArchived: MutableState<Boolean>): () -> Unit = { showArchived.value = !showArchived.value }

internal fun archivedHeadline(showArchived: State<Boolean>): @Composable () -> Unit = {
    Text(if (showArchived.value) "Назад к чатам" else "Архив")
}

/**
 * While the archive is open, the supporting line is null, so no count shows; the caller supplies
 * the count.
 */
internal fun archivedSupporting(count: Int, l10n: L10n, showArchived: State<Boolean>): (@Composable () -> Unit)? =
    if (showArchived.value) null else ({ Text("$count ${l10n.chatsCount}") })

/**
 * The archive icon is drawn in the muted variant colour and has no content description.
 */
internal fun archivedLeadingContent(): @Composable () -> Unit = {
    Icon(Icons.Default.Archive, contentDescription = null, tint = MaterialTheme.colorScheme.onSurfaceVariant)
}

/**
 * The arrow points up while the archive is open and down otherwise.
 */
internal fun archivedTrailing(showArchived: State<Boolean>): @Composable () -> Unit = {
    Icon(if (showArchived.value) Icons.Default.KeyboardArrowUp else Icons.Default.KeyboardArrowDown, contentDescription = null)
}
