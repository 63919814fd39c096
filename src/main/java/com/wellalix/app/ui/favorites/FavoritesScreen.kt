/*
 * Shows the saved-items screen and keeps its UI state in remembered states that are handed to
 * small action and content helpers, which read and write them directly. Items, loading, busy and
 * error come from FavoritesViewModel flows; sends, edits, pins and deletes go back through the
 * view model with handlers that report results to the snackbar. The Scaffold holds the top bar
 * (normal or select mode), the pinned bar, the list and the input area. The action menu, note
 * editor, bulk-delete confirmation and fullscreen viewers are composed after it and appear
 * whenever their state is non-null or true.
 */
package com.wellalix.app.ui.favorites

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Bitmap
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.core.content.ContextCompat
import androidx.hilt.navigation.compose.hiltViewModel
import com.wellalix.app.data.model.FavoriteDto
import com.wellalix.app.ui.components.EmojiCategory
import com.wellalix.app.ui.components.EmojiGifPanel
import com.wellalix.app.ui.components.getQuickEmojis
import com.wellalix.app.ui.components.FullScreenImageViewer
import com.wellalix.app.ui.components.FullScreenVideoViewer
import com.wellalix.app.ui.components.SwipeBackGate
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import java.io.ByteArrayOutputStream

/**
 * Saved messages: my notes and saved media as outgoing bubbles, oldest first, with the pinned bar on
 * top and the input row below. A tap opens an item's action menu; a long press starts select mode.
 * [onOpenChat] opens the chat an item was saved from.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FavoritesScreen(
    onBack: () -> Unit,
    onOpenChat: (Long, String) -> Unit,
    viewModel: FavoritesViewModel = hiltViewModel(),
) {
    // Each collected flow triggers recomposition when its value changes.
    val items = viewModel.items.collectAsState()
    val loading = viewModel.loading.collectAsState()
    val busy = viewModel.busy.collectAsState()
    val error = viewModel.error.collectAsState()
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val keyboardController = LocalSoftwareKeyboardController.current
    val snackbar = remember { SnackbarHostState() }
    val listState = rememberLazyListState()

    // These are held with remember, not rememberSaveable, so they reset on a configuration change.
    val inputText = remember { mutableStateOf("") }
    val uploading = remember { mutableStateOf(false) }
    val showAttachMenu = remember { mutableStateOf(false) }
    val showEmoji = remember { mutableStateOf(false) }
    val selectMode = remember { mutableStateOf(false) }
    // The selection is an immutable set that is replaced as a whole, so changing it triggers
    // recomposition.
    val selectedIds = remember { mutableStateOf(emptySet<Long>()) }
    val selectArmUntilMs = remember { mutableLongStateOf(0L) }
    val selectedForAction = remember { mutableStateOf<FavoriteDto?>(null) }
    val editing = remember { mutableStateOf<FavoriteDto?>(null) }
    val editText = remember { mutableStateOf("") }
    val showBulkDeleteDialog = remember { mutableStateOf(false) }
    // The pair is a URL and an optional caption; a non-null value opens the matching viewer at the
    // end of this function.
    val fullscreenImage = remember { mutableStateOf<Pair<String, String?>?>(null) }
    val fullscreenVideo = remember { mutableStateOf<Pair<String, String?>?>(null) }
    // It is read modulo the pinned count, so any value is valid; for example, 5 with 3 pins shows
    // pin index 2.
    val activePinIndex = remember { mutableIntStateOf(0) }

    // Darkness is taken from the actual background luminance, so a custom theme decides the bubble
    // colours.
    val isDark = MaterialTheme.colorScheme.background.luminance() < 0.5f
    val bubbleOut = if (isDark) Color(0xFF2B5278) else Color(0xFFE3F2FD)
    val bubbleIn = if (isDark) Color(0xFF182533) else Color.White

    // Back leaves select mode first; while selecting, the swipe-back gesture is held off too.
    BackHandler(enabled = selectMode.value) { exitSelectMode(selectMode, selectedIds, selectArmUntilMs) }
    // The effect lives only while select mode is on, keyed on Unit, so each select session
    // acquires the gate once; the returned result is disposed when select mode ends or the screen
    // leaves composition.
    if (selectMode.value) {
        DisposableEffect(Unit) {
            SwipeBackGate.acquire()
            SwipeBackReleaser()
        }
    }
    // A null error does nothing; clearing it sets the key back to null, so the same message can be
    // shown again later.
    LaunchedEffect(error.value) {
        val msg = error.value ?: return@LaunchedEffect
        // Launched in the screen's scope, so clearing the error does not cancel the snackbar.
        scope.launch { snackbar.showSnackbar(msg) }
        viewModel.clearError()
    }
    // A new item (sent or loaded) scrolls the list to its newest end.
    LaunchedEffect(items.value.size) {
        // This jumps without animation and is keyed on the item count, so a delete also scrolls to
        // the end, but an edit that keeps the count does not.
        if (items.value.isNotEmpty()) listState.scrollToItem(items.value.size - 1)
    }

    // A null URI means the picker was cancelled, and nothing is uploaded.
    val filePicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) scope.launch { pickFileUpload(snackbar, context, uri, viewModel, uploading, scope) }
    }
    val camera = rememberLauncherForActivityResult(ActivityResultContracts.TakePicturePreview()) { bitmap ->
        if (bitmap != null) {
            // The preview bitmap is compressed to JPEG at quality 90 in memory and sent as form
            // field "file" named camera.jpg with an empty caption.
            val bytes = ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()
            val part = MultipartBody.Part.createFormData("file", "camera.jpg", bytes.toRequestBody("image/jpeg".toMediaTypeOrNull()))
            viewModel.sendMedia(part, "image/jpeg", "", PickFileMessageHandler(scope, snackbar))
        }
    }
    // launch throws when no activity can handle the intent, so the error is reported on the
    // snackbar instead of crashing.
    val openCamera = {
        try {
            camera.launch(null)
        } catch (e: Exception) {
            scope.launch { showCameraError(snackbar, e) }
        }
    }
    // A granted request continues straight into openCamera; a denial shows a message instead.
    val cameraPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) openCamera() else scope.launch { showCameraPermissionMessage(snackbar) }
    }

    Scaffold(
        topBar = {
            if (selectMode.value) {
                // The helpers return composable lambdas that are invoked in place; actions passes
                // its RowScope on as this.
                TopAppBar(
                    title = { SelectedCountText(selectedIds)() },
                    navigationIcon = { SelectModeButton(selectMode, selectedIds, selectArmUntilMs)() },
                    actions = { SelectionRowActions(scope, context, items, selectedIds, snackbar, selectMode, selectArmUntilMs, showBulkDeleteDialog)(this) },
                )
            } else {
                // Outside select mode the bar shows the fixed title and a back button wired to
                // onBack.
                TopAppBar(title = { Text("Избранное") }, navigationIcon = { BackButton(onBack)() })
            }
        },
        snackbarHost = { SnackbarHost(snackbar) },
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding).imePadding()) {
            // Pinned items keep the list's oldest-first order and are recomputed on every
            // recomposition.
            val pinned = items.value.filter { it.isPinned }
            if (pinned.isNotEmpty()) {
                val pinIdx = activePinIndex.intValue % pinned.size
                // The key changes when the shown pin changes, so the row starts with fresh
                // remembered state for each pin.
                key(PinnedFavoriteIdSelector(pinned[pinIdx])) {
                    PinnedFavoriteRow(pinned[pinIdx], pinned, pinIdx, scope, items, listState, activePinIndex)
                }
            }
            Box(Modifier.weight(1f).fillMaxWidth()) {
                // The spinner appears only on a first, empty load; cached items stay visible while
                // a reload runs.
                if (loading.value && items.value.isEmpty()) {
                    CircularProgressIndicator(Modifier.align(Alignment.Center))
                }
                // The pointer handler restarts whenever the emoji panel opens or closes.
                LazyColumn(
                    state = listState,
                    modifier = Modifier.fillMaxSize().pointerInput(showEmoji.value) { emojiPointerInput(showEmoji) },
                    content = FavoriteListContent(
                        items, isDark, bubbleOut, bubbleIn, selectMode, selectedIds, selectArmUntilMs,
                        selectedForAction, showEmoji, showAttachMenu, fullscreenImage, fullscreenVideo,
                    ),
                )
            }
            // The input row, attachment menu and emoji panel are removed in select mode.
            if (!selectMode.value) {
                Box {
                    FavoritesInputRow(keyboardController, busy, uploading, showAttachMenu, showEmoji, inputText, viewModel, scope, snackbar)
                    // The menu is anchored to the Box around the input row.
                    DropdownMenu(expanded = showAttachMenu.value, onDismissRequest = { showAttachMenu.value = false }) {
                        // Each entry closes the menu before running its action, so an action that
                        // opens another screen leaves the menu closed on return.
                        @Composable
                        fun item(label: String, action: () -> Unit) = DropdownMenuItem(text = { Text(label) }, onClick = {
                            showAttachMenu.value = false
                            action()
                        })
                        item("Фото или файл") { filePicker.launch("*/*") }
                        item("Камера") {
                            // Permission is checked at tap time; if it is missing, the request
                            // callback above opens the camera after it is granted.
                            val granted = ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
                            if (granted) openCamera() else cameraPermission.launch(Manifest.permission.CAMERA)
                        }
                        // These four entries launch a block built with the snackbar host in the
                        // screen scope instead of opening a picker.
                        item("Заметка") { scope.launch(block = TextHintSnackbar(snackbar)) }
                        item("Опрос") { scope.launch(block = PollHintSnackbar(snackbar)) }
                        item("Место") { scope.launch(block = PlaceHintSnackbar(snackbar)) }
                        item("QPay") { scope.launch(block = OpenChatHintSnackbar(snackbar)) }
                    }
                }
                // The emoji button's panel; a GIF is downloaded and saved as a note of its own
                if (showEmoji.value) {
                    // There is a single category of quick emojis, headed by its first emoji;
                    // stickers are appended to the input as text, just like emojis.
                    EmojiGifPanel(
                        categories = listOf(EmojiCategory(getQuickEmojis().first(), "Эмодзи", getQuickEmojis())),
                        stickerPacks = emptyList(),
                        onEmojiSelect = { inputText.value += it },
                        onStickerSelect = { inputText.value += it },
                        onGifSelect = GifSendHandler(scope, context, snackbar, viewModel, uploading, showEmoji),
                        onDismiss = { showEmoji.value = false },
                    )
                }
            }
        }
    }

    // Every action first calls close, which clears selectedForAction and removes this dialog
    // before the action runs.
    selectedForAction.value?.let { f ->
        val close = { selectedForAction.value = null }
        Dialog(onDismissRequest = close) {
            Column(Modifier.fillMaxWidth().background(Color(0xFF1F2933), RoundedCornerShape(16.dp))) {
                // The header previews the item's text as built by favoritePreview.
                FavoriteActionMenuPreviewText(favoritePreview(f))()
                // Copy replaces any current selection with this one item and reuses the bulk copy
                // path; edit is offered only for kind "note", and open-chat only when sourceChatId
                // is present.
                FavoriteActionMenuItems(
                    itemColor = Color.White,
                    onCopy = {
                        close()
                        selectedIds.value = setOf(f.id)
                        copySelected(scope, context, items, selectedIds, snackbar, selectMode, selectArmUntilMs)
                    },
                    onSelect = {
                        close()
                        scope.launch { enterSelectModeAfterDelay(f.id, selectMode, selectedIds, selectArmUntilMs, selectedForAction, showEmoji, showAttachMenu) }
                    },
                    onEdit = if (f.kind == "note") {
                        {
                            // editText is filled before editing is set, so the editor opens
                            // already holding the note's body.
                            close()
                            editText.value = f.body
                            editing.value = f
                        }
                    } else null,
                    onOpenChat = f.sourceChatId?.let { chatId ->
                        {
                            close()
                            // The chat title falls back from sourceLabel to title, then to a fixed
                            // word.
                            onOpenChat(chatId, f.sourceLabel ?: f.title ?: "Чат")
                        }
                    },
                    pinLabel = if (f.isPinned) "Открепить" else "Закрепить",
                    onPin = {
                        close()
                        viewModel.setPinned(f.id, !f.isPinned, SnackbarMessageHandler(scope, snackbar))
                    },
                    danger = Color(0xFFFF5A5F),
                    onDelete = {
                        close()
                        viewModel.delete(f.id, NonBlankSnackbarMessageHandler(scope, snackbar))
                    },
                )()
            }
        }
    }

    // Save is enabled only for non-blank text and while no view-model operation is busy.
    editing.value?.let { item ->
        AlertDialog(
            onDismissRequest = ClearEditingAction(editing),
            title = { Text("Изменить заметку") },
            text = { OutlinedTextField(editText.value, LimitEditTextCallback(editText), Modifier.fillMaxWidth()) },
            confirmButton = {
                TextButton(
                    onClick = UpdateNoteAction(viewModel, item, editText, scope, editing, snackbar),
                    enabled = editText.value.isNotBlank() && !busy.value,
                ) { Text("Сохранить") }
            },
            dismissButton = { TextButton(onClick = ClearEditingAction(editing)) { Text("Отмена") } },
        )
    }

    // The title shows the current selection size, for example 3 for three chosen items.
    if (showBulkDeleteDialog.value) {
        AlertDialog(
            onDismissRequest = DismissBulkDeleteDialogAction(showBulkDeleteDialog),
            title = { Text("Удалить выбранное (${selectedIds.value.size})?") },
            confirmButton = {
                TextButton(
                    onClick = ConfirmBulkDeleteAction(viewModel, selectedIds, showBulkDeleteDialog, scope, selectMode, selectArmUntilMs, snackbar),
                ) { Text("Удалить") }
            },
            dismissButton = { TextButton(onClick = DismissBulkDeleteDialogAction(showBulkDeleteDialog)) { Text("Отмена") } },
        )
    }

    // Dismissing a viewer clears its state, which removes the viewer from composition.
    fullscreenImage.value?.let { (url, caption) ->
        FullScreenImageViewer(imageUrl = url, caption = caption, onDismiss = { fullscreenImage.value = null })
    }
    fullscreenVideo.value?.let { (url, caption) ->
        FullScreenVideoViewer(videoUrl = url, caption = caption, onDismiss = { fullscreenVideo.value = null })
    }
}
