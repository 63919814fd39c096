/*
 * Builds the story creation screen and its full-screen video editor. Gallery picks and camera
 * captures are read into memory on the IO dispatcher. A photo then gets a preview, a caption and a
 * publish button, while a video opens VideoEditor. The caption, overlay text, draft, emoji target
 * and emoji panel flag belong to CreateStoryScreen and are shared with the editor, so text typed
 * in either place survives switching between them. Every publish goes through the view model,
 * which reports back through onResult or the video result callback.
 */
package com.wellalix.app.ui.stories

import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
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
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.RangeSlider
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.zIndex
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import coil.compose.AsyncImage
import com.wellalix.app.data.model.StatusMusicTrackDto
import com.wellalix.app.ui.components.getQuickEmojis
import com.wellalix.app.ui.components.resolveMediaUrl
import java.io.File
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** A photo or video picked from the gallery or shot with the story camera, read into memory for the upload. */
private class PickedMedia(val uri: Uri, val type: String, val bytes: ByteArray, val mime: String, val fileName: String)

/**
 * Reads the whole file into a byte array, so the entire file is held in memory. A null stream
 * becomes an IllegalStateException whose message the caller shows. When the provider gives no MIME
 * type or name, both fall back by media type, and the name keeps only what follows the last slash
 * of the last path segment.
 */
private fun readPicked(context: Context, uri: Uri, type: String): PickedMedia {
    val bytes = context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
        ?: throw IllegalStateException("Не удалось прочитать файл")
    val mime = context.contentResolver.getType(uri) ?: if (type == "video") "video/mp4" else "image/jpeg"
    val fileName = uri.lastPathSegment?.substringAfterLast('/') ?: if (type == "video") "story.mp4" else "story.jpg"
    return PickedMedia(uri, type, bytes, mime, fileName)
}

/**
 * Returns the duration in milliseconds, or 0 when the metadata is missing or not a number, or when
 * the retriever throws. release runs even when reading fails.
 */
private fun videoDurationMs(context: Context, uri: Uri): Long = runCatching {
    MediaMetadataRetriever().run {
        try {
            setDataSource(context, uri)
            extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0L
        } finally {
            release()
        }
    }
}.getOrDefault(0L)

// Reads and writes of the editor's state, as its parts call them.
internal fun setDraft(state: MutableState<VideoEditorDraft>, value: VideoEditorDraft) { state.value = value }
/**
 * draftValue and getDraft return the same value, and so do durationMsValue and getDurationMs.
 */
internal fun draftValue(state: MutableState<VideoEditorDraft>): VideoEditorDraft = state.value
internal fun getDraft(state: MutableState<VideoEditorDraft>): VideoEditorDraft = state.value
internal fun durationMsValue(state: MutableState<Long>): Long = state.value
internal fun getDurationMs(state: MutableState<Long>): Long = state.value
internal fun setTab(state: MutableState<EditorTab>, tab: EditorTab) { state.value = tab }
internal fun setShowEmoji(state: MutableState<Boolean>, show: Boolean) { state.value = show }
internal fun isMusicUploading(state: MutableState<Boolean>): Boolean = state.value
internal fun setMusicUploading(state: MutableState<Boolean>, uploading: Boolean) { state.value = uploading }
internal fun setMusicError(state: MutableState<String>, error: String) { state.value = error }
internal fun getMusicTracks(state: MutableState<List<StatusMusicTrackDto>>): List<StatusMusicTrackDto> = state.value
internal fun setMusicTracks(state: MutableState<List<StatusMusicTrackDto>>, tracks: List<StatusMusicTrackDto>) { state.value = tracks }
internal fun setPreviewReady(state: MutableState<Boolean>, ready: Boolean) { state.value = ready }
internal fun setPreviewError(state: MutableState<String?>, error: String?) { state.value = error }

/**
 * Puts a picked emoji at the cursor of the field the picker was opened for ("overlay" or the
 * caption), within the same limits as typing there (80 and 500 characters).
 */
internal fun insertEmoji(
    emojiTarget: MutableState<String>,
    overlayField: MutableState<TextFieldValue>,
    draft: MutableState<VideoEditorDraft>,
    captionField: MutableState<TextFieldValue>,
    emoji: String,
) {
    // Any target other than "overlay" writes to the caption.
    val overlay = emojiTarget.value == "overlay"
    val field = if (overlay) overlayField else captionField
    val v = field.value
    // Replaces the current selection, or inserts at the cursor when nothing is selected. min and
    // max also handle a selection made right to left. Example: "hi" with the cursor at 1 gives
    // "h😀i".
    val text = v.text.substring(0, v.selection.min) + emoji + v.text.substring(v.selection.max)
    // Over the limit, the emoji is dropped and nothing changes. length counts UTF-16 units, so
    // most emoji count as two.
    if (text.length > if (overlay) 80 else 500) return
    // The cursor lands right after the inserted emoji: from position 1, a two-unit emoji moves it
    // to 3.
    field.value = TextFieldValue(text, TextRange(v.selection.min + emoji.length))
    // The draft mirrors the field's text, so a publish reads the same text the user sees.
    draft.value = if (overlay) draft.value.copy(overlayText = text) else draft.value.copy(caption = text)
}

/**
 * Sets the tab order; each tab sets the mode paired with it.
 */
private val MODES = listOf(StoryMode.TEXT to "Текст", StoryMode.IMAGE to "Фото", StoryMode.VIDEO to "Видео", StoryMode.SMILE to "Смайл")

/**
 * The story editor (route create_story): a text story, a photo with a caption, a video through
 * the video editor (trim, crop, text, music), or a sticker; photos and videos come from the
 * gallery or from [StoryCameraDialog]. [onPublished] runs once the success note is closed.
 */
@Composable
fun CreateStoryScreen(
    onBack: () -> Unit,
    onPublished: () -> Unit,
    viewModel: CreateStoryViewModel = hiltViewModel(),
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val keyboard = LocalSoftwareKeyboardController.current
    val publishing by viewModel.publishing.collectAsState()
    val stickerPacks by viewModel.stickerPacks.collectAsState()

    val mode = remember { mutableStateOf(StoryMode.TEXT) }
    val text = remember { mutableStateOf("") }
    val captionField = remember { mutableStateOf(TextFieldValue("")) }
    val overlayField = remember { mutableStateOf(TextFieldValue("")) }
    // One draft is shared by the photo caption and the video editor. Photo and sticker publishes
    // send its caption.
    val draft = remember { mutableStateOf(VideoEditorDraft()) }
    // Which field the emoji panel writes into: "overlay", or the caption for any other value.
    val emojiTarget = remember { mutableStateOf("caption") }
    val showEmoji = remember { mutableStateOf(false) }
    val picked = remember { mutableStateOf<PickedMedia?>(null) }
    val showVideoEditor = remember { mutableStateOf(false) }
    val showCamera = remember { mutableStateOf(false) }
    // Upload progress in percent for the editor's progress bar, reset to 0 at each video publish.
    val videoPublishPct = remember { mutableIntStateOf(0) }
    // A non-null title shows the success dialog with that title.
    val successTitle = remember { mutableStateOf<String?>(null) }
    val error = remember { mutableStateOf<String?>(null) }

    // Success shows the success dialog with the message as its title; failure shows the message as
    // the error line.
    val onResult: (Boolean, String) -> Unit = { ok, msg -> if (ok) successTitle.value = msg else error.value = msg }
    // Clears the old error, reads the file off the main thread, and only then replaces the picked
    // media. A video also opens the editor. A failed read keeps the earlier pick.
    fun take(uri: Uri, type: String) {
        error.value = null
        scope.launch {
            runCatching { withContext(Dispatchers.IO) { readPicked(context, uri, type) } }
                .onSuccess {
                    picked.value = it
                    if (type == "video") showVideoEditor.value = true
                }
                .onFailure { error.value = it.message ?: "Не удалось прочитать файл" }
        }
    }
    // A cancelled picker returns null, which is ignored.
    val pickImage = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri -> uri?.let { take(it, "image") } }
    val pickVideo = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri -> uri?.let { take(it, "video") } }

    // Active only while the emoji panel is open, so back closes the panel first.
    BackHandler(enabled = showEmoji.value, onBack = HideEmojiPanel(showEmoji))

    val media = picked.value
    // The editor shows only for a picked video while the flag is set. A later photo pick hides it
    // through the type check, even though the flag stays true.
    val editing = showVideoEditor.value && media != null && media.type == "video"
    Box(Modifier.fillMaxSize().background(Color(0xFF101014))) {
        // The editor takes the whole screen: the form under it is left out rather than covered.
        if (!editing) Column(Modifier.fillMaxSize()) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onBack) { BackIcon() }
                Text("Новая история", color = Color.White, fontSize = 18.sp)
            }
            TabRow(selectedTabIndex = MODES.indexOfFirst { it.first == mode.value }) {
                MODES.forEach { (m, label) ->
                    Tab(selected = mode.value == m, onClick = { mode.value = m }, text = { TabLabelText(label)() })
                }
            }
            Column(
                Modifier.weight(1f).fillMaxWidth().padding(16.dp).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                when (mode.value) {
                    StoryMode.TEXT -> {
                        SubtitleText()
                        // Text is cut to 500 characters as it is typed, so a longer paste keeps
                        // only its first 500.
                        OutlinedTextField(
                            value = text.value,
                            onValueChange = { text.value = it.take(500) },
                            modifier = Modifier.fillMaxWidth(),
                            label = LabelText("Текст истории"),
                            minLines = 3,
                            colors = storyFieldColors(),
                        )
                        // Disabled for blank text and while any publish runs.
                        Button(
                            onClick = { error.value = null; viewModel.publishText(text.value, onResult) },
                            enabled = text.value.isNotBlank() && !publishing,
                            modifier = Modifier.fillMaxWidth(),
                        ) { Text("Опубликовать") }
                        HistoryAvailableText()
                    }
                    // Photo and video share the picker row, but only the photo branch previews
                    // here; a picked video opens the editor instead.
                    StoryMode.IMAGE, StoryMode.VIDEO, StoryMode.CIRCLE -> {
                        // Every mode other than IMAGE picks a video.
                        val video = mode.value != StoryMode.IMAGE
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                            OutlinedButton(onClick = {
                                if (video) pickVideo.launch("video/*") else pickImage.launch("image/*")
                            }) { Text(if (video) "Выбрать видео" else "Выбрать фото") }
                            IconButton(onClick = { showCamera.value = true }) { FlipCameraIcon() }
                        }
                        // Only an image pick is previewed, so a video left over from the video tab
                        // is not shown as a photo.
                        val photo = picked.value?.takeIf { it.type == "image" }
                        if (!video && photo != null) {
                            // Coil is given the bytes already read, so the preview shows exactly
                            // the bytes that will be uploaded.
                            AsyncImage(
                                model = photo.bytes,
                                contentDescription = "Фото истории",
                                modifier = Modifier.fillMaxWidth().height(280.dp),
                            )
                            CaptionField(captionField, draft, keyboard, emojiTarget, showEmoji) { SignatureHintText() }
                            // The caption sent is draft.value.caption, not the field's text.
                            Button(
                                onClick = {
                                    error.value = null
                                    viewModel.publishMedia("image", photo.bytes, photo.mime, photo.fileName, draft.value.caption, onResult = onResult)
                                },
                                enabled = !publishing,
                                modifier = Modifier.fillMaxWidth(),
                            ) { Text("Опубликовать") }
                        }
                        HistoryAvailableText()
                    }
                    StoryMode.SMILE -> {
                        // Stickers from every pack are flattened into one grid, in pack order.
                        val stickers = stickerPacks.flatMap { it.stickers }
                        if (stickers.isEmpty()) Text("Нет смайлов", color = Color.White.copy(alpha = 0.6f))
                        LazyVerticalGrid(GridCells.Fixed(4), Modifier.fillMaxWidth().height(360.dp)) {
                            // Each sticker URL is the grid item itself. The grid has no keys, so a
                            // repeated URL shows twice.
                            items(stickers) { url ->
                                AsyncImage(
                                    model = resolveMediaUrl(url),
                                    contentDescription = url.substringAfterLast('/').substringBefore('?'),
                                    modifier = Modifier.size(72.dp).padding(4.dp).clickable(enabled = !publishing) {
                                        // A tap publishes the sticker at once with the current
                                        // caption, with no confirm step; taps are disabled while
                                        // publishing.
                                        error.value = null
                                        viewModel.publishSmile(url, draft.value.caption, onResult)
                                    },
                                )
                            }
                        }
                    }
                }
                // The error and progress lines sit under whichever mode is showing.
                error.value?.let { Text(it, color = Color(0xFFFF8A80)) }
                if (publishing) Text("Публикация…", color = Color.White.copy(alpha = 0.7f))
            }
            // The panel sits below the scrolling form rather than inside it, so it stays in place
            // while the form scrolls.
            if (showEmoji.value) {
                EmojiPanel(EmojiInsertCallback(emojiTarget, overlayField, draft, captionField), HideEmojiPanel(showEmoji))
            }
        }

        // media is checked again because the editing flag does not smart-cast it.
        if (editing && media != null) {
            // On publish, the progress resets and the error clears. The video's bytes, MIME type
            // and file name then go to publishMedia with the editor's caption and recipe. The
            // result callback receives the progress, editor flag, success title and error states.
            VideoEditor(
                uri = media.uri,
                api = viewModel.editorApi(),
                publishing = publishing,
                draft = draft,
                captionField = captionField,
                overlayField = overlayField,
                emojiTarget = emojiTarget,
                showEmoji = showEmoji,
                videoPublishPct = videoPublishPct,
                error = error,
                onClose = { showVideoEditor.value = false },
                onPublish = { caption, recipe ->
                    videoPublishPct.intValue = 0
                    error.value = null
                    viewModel.publishMedia(
                        "video", media.bytes, media.mime, media.fileName, caption, recipe,
                        CreateStoryPublishResultCallback(videoPublishPct, showVideoEditor, successTitle, error),
                    )
                },
            )
        }

        if (showCamera.value) {
            StoryCameraDialog(
                onDismiss = { showCamera.value = false },
                onPhoto = { file ->
                    showCamera.value = false
                    mode.value = StoryMode.IMAGE
                    take(Uri.fromFile(file), "image")
                },
                onVideo = { file ->
                    showCamera.value = false
                    mode.value = StoryMode.VIDEO
                    take(Uri.fromFile(file), "video")
                },
            )
        }

        // Closing the dialog by its button or by an outside tap runs the same callback.
        successTitle.value?.let { title ->
            val done = CreateStoryPublishedCallback(onPublished, successTitle)
            AlertDialog(
                onDismissRequest = done,
                icon = { CheckCircleIcon() },
                title = { Text(title) },
                confirmButton = { TextButton(onClick = done) { DoneButtonText() } },
            )
        }
    }
}

/** The editor is dark in either theme, so what is typed in its fields is white, as its other labels are. */
@Composable
private fun storyFieldColors() = OutlinedTextFieldDefaults.colors(focusedTextColor = Color.White, unfocusedTextColor = Color.White)

/** The caption with its emoji toggle; typing and picked emoji both land in the draft. */
@Composable
private fun CaptionField(
    captionField: MutableState<TextFieldValue>,
    draft: MutableState<VideoEditorDraft>,
    keyboard: androidx.compose.ui.platform.SoftwareKeyboardController?,
    emojiTarget: MutableState<String>,
    showEmoji: MutableState<Boolean>,
    placeholder: @Composable () -> Unit,
) {
    // The trailing icon toggles the emoji panel for the caption. Its action receives the keyboard
    // controller, which can be null.
    OutlinedTextField(
        value = captionField.value,
        onValueChange = CaptionChangeHandler(captionField, draft),
        modifier = Modifier.fillMaxWidth(),
        placeholder = placeholder,
        colors = storyFieldColors(),
        trailingIcon = {
            IconButton(onClick = EmojiToggleAction(keyboard, emojiTarget, showEmoji), content = EmojiIconForCaption(showEmoji, emojiTarget))
        },
    )
}

/** The quick emoji row that the caption's and the overlay's emoji toggles open. */
@Composable
private fun EmojiPanel(onEmoji: (String) -> Unit, onHide: () -> Unit) {
    // Scrolls horizontally so any number of emoji fit, and the close button scrolls with them.
    Row(
        Modifier.fillMaxWidth().background(Color(0xFF1C1C1E)).padding(8.dp).horizontalScroll(rememberScrollState()),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconButton(onClick = onHide) { CloseIcon() }
        // Each tap passes the emoji to onEmoji, and the panel stays open for more.
        getQuickEmojis().forEach { e ->
            Text(e, fontSize = 26.sp, modifier = Modifier.clickable { onEmoji(e) }.padding(6.dp))
        }
    }
}

/**
 * Sets the editor tab order; the selected index is found by position in this list.
 */
private val EDITOR_TABS = listOf(EditorTab.TRIM to "Обрезка", EditorTab.CROP to "Кадр", EditorTab.TEXT to "Текст", EditorTab.MUSIC to "Музыка")
/**
 * The strings stored in the draft's cropAspect; "original" gets its own chip label.
 */
private val CROP_ASPECTS = listOf("original", "9:16", "1:1", "4:5")
/**
 * Overlay colours as hex strings. The draft stores them, and parseHex turns them into colours.
 */
private val TEXT_COLORS = listOf("#FFFFFF", "#000000", "#FFD600", "#FF5252", "#40C4FF")

/**
 * The video editor over the create screen: a preview of the picked video with the crop and the
 * overlay text applied, and tabs for trim, crop, text and music; "Готово" publishes the video with
 * the draft as its recipe.
 */
@Composable
internal fun VideoEditor(
    uri: Uri,
    api: com.wellalix.app.data.api.QchatApi,
    publishing: Boolean,
    draft: MutableState<VideoEditorDraft>,
    captionField: MutableState<TextFieldValue>,
    overlayField: MutableState<TextFieldValue>,
    emojiTarget: MutableState<String>,
    showEmoji: MutableState<Boolean>,
    videoPublishPct: MutableIntState,
    error: MutableState<String?>,
    onClose: () -> Unit,
    onPublish: (String, com.wellalix.app.data.model.VideoEditRecipeDto) -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val keyboard = LocalSoftwareKeyboardController.current
    val tab = remember { mutableStateOf(EditorTab.TRIM) }
    // Keyed on uri, so a new video resets its duration, readiness and preview error.
    val durationMs = remember(uri) { mutableStateOf(0L) }
    val previewReady = remember(uri) { mutableStateOf(false) }
    val previewError = remember(uri) { mutableStateOf<String?>(null) }
    // Tracks, upload state and music error are not keyed, so they survive a change of uri.
    val musicTracks = remember { mutableStateOf<List<StatusMusicTrackDto>>(emptyList()) }
    val musicUploading = remember { mutableStateOf(false) }
    val musicError = remember { mutableStateOf("") }
    // The music preview player. It is released and replaced whenever the chosen track or the track
    // list changes.
    val musicExo = remember { mutableStateOf<ExoPlayer?>(null) }
    // Rebuilt on every composition from the current publishing flag and onClose.
    val dismiss = PublishDismissAction(publishing, onClose)

    // Duration is read off the main thread. It stays 0 until the read finishes, and trimming stays
    // disabled while it is 0.
    LaunchedEffect(uri) { durationMs.value = withContext(Dispatchers.IO) { videoDurationMs(context, uri) } }
    // One player per uri, looping the clip and starting as soon as it is ready.
    val player = remember(uri) {
        ExoPlayer.Builder(context).build().apply {
            setMediaItem(MediaItem.fromUri(uri))
            repeatMode = ExoPlayer.REPEAT_MODE_ONE
            prepare()
            playWhenReady = true
        }
    }
    // Keyed on the player, so the listener is attached again to the player for a new uri.
    DisposableEffect(player) {
        val listener = PreviewPlayerListener(previewReady, previewError)
        player.addListener(listener)
        PlayerDisposeResult(player, listener)
    }
    // Runs after every successful recomposition, so the preview volume follows the draft: 0 when
    // muted, otherwise originalVolume.
    SideEffect { player.volume = if (draft.value.muteOriginal) 0f else draft.value.originalVolume }
    // Hands the music player state to a disposer that runs when the editor leaves composition.
    DisposableEffect(Unit) { MusicPlayerDisposer(musicExo) }
    // The chosen track plays along at the music volume.
    LaunchedEffect(draft.value.musicId, musicTracks.value) {
        // The old player is released before a new one is built, so at most one music preview
        // exists. A musicId not found in the list leaves no player.
        musicExo.value?.release()
        musicExo.value = musicTracks.value.firstOrNull { it.id == draft.value.musicId }?.let { t ->
            ExoPlayer.Builder(context).build().apply {
                // The track URL goes through resolveMediaUrl before it reaches the player.
                setMediaItem(MediaItem.fromUri(resolveMediaUrl(t.url).orEmpty()))
                prepare()
                playWhenReady = true
            }
        }
    }
    // Music volume follows the draft in the same way as the original sound.
    SideEffect { musicExo.value?.volume = draft.value.musicVolume }
    // A picked audio file is uploaded in the editor's scope; the upload helper gets the states for
    // its progress, error, track list and draft.
    val pickMusic = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            scope.launch { uploadPickedMusic(musicUploading, musicError, context, uri, api, musicTracks, draft) }
        }
    }
    // Of the two handlers, the later emoji handler takes precedence while it is enabled, so back
    // closes the panel before it closes the editor.
    BackHandler(onBack = dismiss)
    BackHandler(enabled = showEmoji.value, onBack = HideEmojiPanel(showEmoji))

    // The zIndex and the opaque background keep the editor above the other children of the parent
    // Box.
    Column(Modifier.fillMaxSize().zIndex(100f).background(Color.Black)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = dismiss) { CloseIcon() }
            Text("Редактор видео", color = Color.White, modifier = Modifier.weight(1f))
            // Disabled while publishing, so a second publish cannot start during an upload.
            TextButton(onClick = PublishVideoAction(onPublish, draft, durationMs), enabled = !publishing) { DoneButtonText() }
        }
        // Shown only while publishing; PercentFraction turns the percent state into the bar's
        // fraction.
        if (publishing) LinearProgressIndicator(progress = PercentFraction(videoPublishPct.intValue), modifier = Modifier.fillMaxWidth())
        Box(Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.Center) {
            // The view's resize mode and the layer transform both read the draft, so crop changes
            // redraw the preview without rebuilding the player.
            AndroidView(
                factory = PlayerViewFactory(player),
                update = PlayerResizeModeUpdate(draft),
                modifier = Modifier.fillMaxSize().graphicsLayer(CropTransformLayer(draft)),
            )
            val d = draft.value
            // The overlay shows only when it is not blank. Any position other than "top" or
            // "center" draws at the bottom.
            if (d.overlayText.isNotBlank()) {
                Text(
                    d.overlayText,
                    color = parseHex(d.textColor),
                    fontSize = 22.sp,
                    modifier = Modifier.align(
                        when (d.textPosition) {
                            "top" -> Alignment.TopCenter
                            "center" -> Alignment.Center
                            else -> Alignment.BottomCenter
                        },
                    ).padding(16.dp),
                )
            }
            when {
                // A preview error replaces the loading note, and neither line shows once the
                // preview is ready without an error.
                previewError.value != null -> Text(previewError.value!!, color = Color.White.copy(alpha = 0.7f), modifier = Modifier.padding(16.dp))
                !previewReady.value -> Text("Загрузка превью…", color = Color.White.copy(alpha = 0.7f))
            }
        }
        TabRow(selectedTabIndex = EDITOR_TABS.indexOfFirst { it.first == tab.value }) {
            EDITOR_TABS.forEach { (t, label) ->
                Tab(selected = tab.value == t, onClick = EditorTabSelectAction(t, tab, showEmoji), text = { TabLabelText(label)() })
            }
        }
        Column(Modifier.fillMaxWidth().padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            val d = draft.value
            when (tab.value) {
                EditorTab.TRIM -> {
                    // Slider positions are fractions of the duration: a trimStartMs of 2000 in
                    // 10000 gives 0.2. A missing trimEndMs means the end of the clip, 1.0, and the
                    // end is never allowed below the start.
                    val dur = durationMs.value
                    val start = if (dur > 0) d.trimStartMs.toFloat() / dur else 0f
                    val end = if (dur > 0) ((d.trimEndMs ?: dur).toFloat() / dur).coerceIn(start, 1f) else 1f
                    // Disabled until the duration is known. The change handler gets the draft and
                    // the duration state.
                    RangeSlider(value = start..end, onValueChange = CropRangeChange(draft, durationMs), enabled = dur > 0)
                    // Shows whole seconds, truncated: 2500 ms shows as 2 с.
                    Text("${d.trimStartMs / 1000} с — ${(d.trimEndMs ?: dur) / 1000} с", color = Color.White)
                }
                EditorTab.CROP -> Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Each chip writes its aspect string to the draft, and the selected chip is
                    // the one equal to cropAspect.
                    CROP_ASPECTS.forEach { a ->
                        FilterChip(
                            selected = d.cropAspect == a,
                            onClick = { draft.value = draft.value.copy(cropAspect = a) },
                            label = LabelText(if (a == "original") "Исходный" else a),
                        )
                    }
                }
                EditorTab.TEXT -> {
                    OutlinedTextField(
                        value = overlayField.value,
                        onValueChange = OverlayTextChangeHandler(overlayField, draft),
                        modifier = Modifier.fillMaxWidth(),
                        label = OverlayLabelText("Текст на видео"),
                        colors = storyFieldColors(),
                        trailingIcon = {
                            IconButton(onClick = EmojiOverlayToggleAction(keyboard, emojiTarget, showEmoji), content = EmojiIconForOverlay(showEmoji, emojiTarget))
                        },
                    )
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                        // Each swatch writes its hex string to the draft through ColorPickAction.
                        TEXT_COLORS.forEach { hex ->
                            Box(Modifier.size(28.dp).background(parseHex(hex), CircleShape).clickable(onClick = ColorPickAction(hex, draft)))
                        }
                        listOf("top" to "Вверху", "center" to "По центру", "bottom" to "Внизу").forEach { (p, label) ->
                            FilterChip(selected = d.textPosition == p, onClick = { draft.value = draft.value.copy(textPosition = p) }, label = LabelText(label))
                        }
                    }
                }
                EditorTab.MUSIC -> {
                    // Lives inside the MUSIC branch, so the packs load again each time the Music
                    // tab opens. Loaded tracks come first, followed by earlier tracks whose ids
                    // are not in the pack: a pack [a, b] with existing [b, c] gives [a, b, c]. A
                    // cancellation is rethrown and is never shown as a music error.
                    LaunchedEffect(Unit) {
                        runCatching { fetchStatusMusicPacks(api) }
                            .onSuccess { pack -> musicTracks.value = pack.tracks + musicTracks.value.filter { t -> pack.tracks.none { it.id == t.id } } }
                            .onFailure { if (it is CancellationException) throw it; musicError.value = it.message ?: "Не удалось загрузить музыку" }
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                        // Disabled while an upload runs, so this button starts only one upload at
                        // a time.
                        OutlinedButton(onClick = PickMusicAction(pickMusic), enabled = !musicUploading.value) { MusicButtonLabel(musicUploading)() }
                        TextButton(onClick = ResetAudioAction(draft)) { Text("Без музыки") }
                    }
                    // The chosen track is marked with a check before its title.
                    musicTracks.value.forEach { t ->
                        Row(Modifier.fillMaxWidth().clickable(onClick = MusicTrackSelectAction(t, draft)).padding(vertical = 6.dp)) {
                            Text((if (d.musicId == t.id) "✓ " else "") + t.title, color = Color.White)
                        }
                    }
                    if (musicError.value.isNotBlank()) Text(musicError.value, color = Color(0xFFFF8A80))
                    Text("Громкость музыки", color = Color.White)
                    // The Slider's default range is 0 to 1, which is also the player's volume
                    // range.
                    Slider(value = d.musicVolume, onValueChange = DraftFloatChange(draft))
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("Звук видео", color = Color.White, modifier = Modifier.weight(1f))
                        // The switch shows the video's sound as on when muteOriginal is false.
                        Switch(checked = !d.muteOriginal, onCheckedChange = BooleanToggleAction(draft))
                    }
                }
            }
            // The caption field sits under every tab, so the caption can be edited from any of
            // them.
            CaptionField(captionField, draft, keyboard, emojiTarget, showEmoji) { SignatureHintTextSecond() }
            error.value?.let { Text(it, color = Color(0xFFFF8A80)) }
        }
        // The editor composes its own emoji panel, since the create screen's form and panel are
        // not composed while the editor shows.
        if (showEmoji.value) EmojiPanel(EmojiInsertCallback(emojiTarget, overlayField, draft, captionField), HideEmojiPanel(showEmoji))
        Spacer(Modifier.height(8.dp))
    }
}

/**
 * Any string that parseColor rejects falls back to white.
 */
private fun parseHex(hex: String): Color = runCatching { Color(android.graphics.Color.parseColor(hex)) }.getOrDefault(Color.White)
