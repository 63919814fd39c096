/*
 * Shows one user's stories full screen from the view model's flows, with a timer for each story, a
 * top bar and a bottom action row. StoryViewerScreen picks the current status by index and passes
 * it to StoryContent, which draws text, an image or StoryVideoPlayer. The content reports back
 * through onReady and onEnded, which drive the timer and advanceNext. Local flags for holding,
 * reply focus and the two sheets combine into one paused value that stops both the timer loop and
 * video playback. CommentsSheet and ViewersSheet draw over the story inside SheetPanel and share
 * the view model's sheetBusy flow.
 */
package com.wellalix.app.ui.stories

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import coil.compose.SubcomposeAsyncImage
import com.wellalix.app.data.model.StatusDto
import com.wellalix.app.ui.ChatNavArgs
import com.wellalix.app.ui.components.Avatar
import com.wellalix.app.ui.components.resolveMediaUrl
import com.wellalix.app.ui.components.resolvePlayableMediaUrl
import com.wellalix.app.ui.stories.StoryViewerChrome as Chrome
import kotlinx.coroutines.delay

/** How long a photo or text story stays before the viewer moves on; a video runs to its end. */
private const val STORY_SHOW_MS = 6_000L

/**
 * One user's stories, full screen (route story_viewer/{userId}): taps on the left or right half go
 * back or on, a press holds the timer, the bottom row likes, comments and replies privately (a
 * reply opens the private chat through [onOpenChat]); on the user's own stories the viewers and a
 * delete show instead of the reply.
 */
@Composable
fun StoryViewerScreen(
    onBack: () -> Unit,
    onOpenChat: (chatId: Long, userName: String) -> Unit,
    viewModel: StoryViewerViewModel = hiltViewModel(),
) {
    // Each collectAsState subscribes to a view model flow, and every new emission recomposes the
    // screen with the new value.
    val statuses by viewModel.statuses.collectAsState()
    val loading by viewModel.loading.collectAsState()
    val index by viewModel.currentIndex.collectAsState()
    val isMine by viewModel.isMine.collectAsState()
    // Kept as a State object, not a delegated value, so the State itself can be handed to
    // StoryReplySubmitAction below instead of a value captured by this composition.
    val replyingState = viewModel.replying.collectAsState()
    val toast by viewModel.toast.collectAsState()
    val context = LocalContext.current
    val focusManager = LocalFocusManager.current

    // These are remembered without keys, so reply text, focus, error and sheet flags survive
    // paging between stories and reset only when the screen leaves composition.
    val replyText = remember { mutableStateOf("") }
    val replyFocused = remember { mutableStateOf(false) }
    val replyError = remember { mutableStateOf("") }
    val holding = remember { mutableStateOf(false) }
    val showComments = remember { mutableStateOf(false) }
    val showViewers = remember { mutableStateOf(false) }
    // The name the opener left in ChatNavArgs; the route carries only the user id.
    val title = ChatNavArgs.storyName(viewModel.userId, viewModel.userName)

    // Keyed on the message: each new non-null toast is shown once and then clearToast is called,
    // while a null value returns at once.
    LaunchedEffect(toast) {
        val msg = toast ?: return@LaunchedEffect
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
        viewModel.clearToast()
    }

    // getOrNull sends an empty list or an index past the end to the fallback below instead of
    // throwing; for example, index 3 with 3 statuses gives null.
    val current = statuses.getOrNull(index)
    if (current == null) {
        Box(Modifier.fillMaxSize().background(Color.Black), contentAlignment = Alignment.Center) {
            // While loading, a spinner is shown; once loading is false with nothing to show, an
            // empty-state text and a back button appear instead.
            if (loading) {
                CircularProgressIndicator(color = Color.White)
            } else {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text("Историй нет", color = Color.White.copy(alpha = 0.7f))
                    TextButton(onClick = onBack, content = Chrome.backLabel)
                }
            }
        }
        // Early return, so everything below can rely on current being non-null.
        return
    }

    // rememberUpdatedState swaps the lambda on each recomposition, so the running timer effect and
    // the video end callback use the latest index and list. At lastIndex it leaves through onBack;
    // otherwise it calls viewModel.next().
    val advanceNext = rememberUpdatedState<() -> Unit> {
        if (index < statuses.lastIndex) viewModel.next() else onBack()
    }
    // Keyed on current.id, so a new story starts from 0f, but pausing keeps the value because
    // paused is not a key here.
    val progress = remember(current.id) { mutableFloatStateOf(0f) }
    // A video starts its timer only once it plays; photos and text start at once.
    val ready = remember(current.id) { mutableStateOf(current.type != "video") }

    // Runs on each change of index or story and reports the visible page to the view model.
    LaunchedEffect(index, current.id) { viewModel.onPageVisible(index) }
    // Paused while held, while typing a reply and while a sheet is open.
    val paused = holding.value || replyFocused.value || showComments.value || showViewers.value
    // Restarts when the story, ready or paused changes. A pause cancels the loop during its delay,
    // and the restart resumes from the kept progress. Videos return here, so their bar stays at 0
    // and only onEnded advances them.
    LaunchedEffect(current.id, ready.value, paused) {
        if (!ready.value || paused || current.type == "video") return@LaunchedEffect
        while (progress.floatValue < 1f) {
            delay(50)
            // Each 50 ms tick adds 50/6000 ≈ 0.0083, so an unpaused story takes 120 ticks to reach
            // 1; coerceAtMost keeps the last step from overshooting.
            progress.floatValue = (progress.floatValue + 50f / STORY_SHOW_MS).coerceAtMost(1f)
        }
        // Reached only when the loop completes without being cancelled, which means the full show
        // time ran out.
        advanceNext.value()
    }

    // Children are layered in drawing order: content with the tap layer, top bar, bottom row, then
    // any sheet. Later layers sit above and receive touches first.
    Box(Modifier.fillMaxSize().background(Color.Black)) {
        Box(
            Modifier
                .fillMaxSize()
                .pointerInput(current.id) {
                    // Keyed on current.id, so the detector restarts for each story with handlers
                    // built from the current states.
                    detectTapGestures(
                        onPress = StoryViewerPressGesture(holding),
                        onTap = StoryViewerTapHandler(focusManager, this, replyFocused, viewModel, advanceNext),
                    )
                },
            contentAlignment = Alignment.Center,
        ) {
            // onReady sets ready for this story, which restarts the timer effect; onEnded goes
            // through advanceNext so a video end uses the latest index.
            StoryContent(current, paused, onReady = { ready.value = true }, onEnded = { advanceNext.value() })
        }

        Column(Modifier.fillMaxWidth().align(Alignment.TopCenter).padding(8.dp)) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                // One segment per story: earlier ones are full, the current one follows the timer,
                // and later ones are empty. For example, 4 stories at index 1 with progress 0.5
                // give 1, 0.5, 0, 0.
                statuses.forEachIndexed { i, s ->
                    val p = when {
                        i < index -> 1f
                        i == index -> progress.floatValue
                        else -> 0f
                    }
                    // The lambda returns p from this composition; the bar updates because reading
                    // progress.floatValue above recomposes this row on every tick.
                    LinearProgressIndicator(
                        progress = { p },
                        modifier = Modifier.weight(1f).height(2.dp),
                        color = Color.White,
                        trackColor = Color.White.copy(alpha = 0.3f),
                    )
                }
            }
            // Header row: back, avatar and name, plus the owner-only controls.
            Row(Modifier.fillMaxWidth().padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onBack, content = Chrome.backIcon)
                // Avatar gets title as its name, while the text beside it prefers the user's
                // display name and falls back to title.
                Avatar(title, 36.dp, avatarUrl = current.user?.avatarUrl)
                Spacer(Modifier.width(8.dp))
                Text(current.user?.displayName ?: title, color = Color.White, modifier = Modifier.weight(1f))
                // Opening the viewers sheet also sets showViewers, which pauses the timer, and
                // starts loadViewers in the same click.
                if (isMine) {
                    TextButton(onClick = {
                        showViewers.value = true
                        viewModel.loadViewers()
                    }) { Text("Просмотры: ${current.viewCount}", color = Color.White) }
                    // onBack is handed to deleteCurrent instead of being called here.
                    IconButton(onClick = { viewModel.deleteCurrent(onBack) }, content = Chrome.deleteIcon)
                }
            }
        }

        // Bottom area: an optional reply error above the like, comment and reply row.
        Column(Modifier.fillMaxWidth().align(Alignment.BottomCenter).padding(8.dp)) {
            // replyError is written by the limiter and the submit action, which receive its State;
            // it is shown only when non-blank.
            if (replyError.value.isNotBlank()) {
                Text(replyError.value, color = Color(0xFFFF8A80), fontSize = 13.sp)
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                // StoryLikeIcon is called, not passed: as a class it is no composable lambda for the compiler.
                IconButton(onClick = StoryLikeAction(viewModel)) { StoryLikeIcon(current).invoke() }
                Text("${current.likeCount}", color = Color.White)
                // The comments action receives showComments; setting it true opens the sheet and
                // pauses the timer through paused.
                IconButton(onClick = StoryLoadCommentsAction(viewModel, showComments), content = Chrome.commentsIcon)
                Text("${current.commentCount}", color = Color.White)
                // The reply field appears only on other users' stories.
                if (!isMine) {
                    Spacer(Modifier.width(8.dp))
                    // Focus goes into replyFocused, which pauses the timer while typing. The field
                    // is disabled while replying is true, so it cannot start a second send during
                    // a pending one.
                    OutlinedTextField(
                        value = replyText.value,
                        onValueChange = StoryReplyTextLimiter(replyText, replyError),
                        modifier = Modifier.weight(1f).onFocusChanged(StoryReplyFocusListener(replyFocused)),
                        placeholder = { Text("Ответить…", color = Color.White.copy(alpha = 0.45f)) },
                        singleLine = true,
                        enabled = !replyingState.value,
                        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Send),
                        keyboardActions = KeyboardActions(
                            onSend = StoryReplySubmitAction(
                                viewModel, replyingState, replyText, focusManager, onOpenChat, replyFocused, replyError,
                            ),
                        ),
                    )
                }
            }
        }

        // Sheets are drawn last so they cover the story and catch its taps; each onClose clears
        // its flag, which unpauses the timer.
        if (showComments.value) CommentsSheet(viewModel, onClose = { showComments.value = false })
        if (showViewers.value) ViewersSheet(viewModel, onClose = { showViewers.value = false })
    }
}

/** The story itself: a text card, a photo, or a video that reports when it plays and ends. */
@Composable
private fun StoryContent(status: StatusDto, paused: Boolean, onReady: () -> Unit, onEnded: () -> Unit) {
    // Any type other than "video" and "text", including an unknown one, is drawn as an image.
    when (status.type) {
        "video" -> StoryVideoPlayer(status, paused, onReady, onEnded)
        "text" -> Text(
            status.content,
            color = Color.White,
            fontSize = 24.sp,
            textAlign = TextAlign.Center,
            modifier = Modifier.padding(24.dp),
        )
        else -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            // ready already starts true for every non-video type, so the image timer does not wait
            // for onSuccess and runs while the image loads or after it fails.
            SubcomposeAsyncImage(
                model = resolveMediaUrl(status.mediaUrl),
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Fit,
                loading = Chrome.imageLoading,
                error = Chrome.imageError,
                onSuccess = { onReady() },
            )
            // The caption is placed 96 dp above the bottom so it sits clear of the action row.
            if (status.content.isNotBlank()) {
                Text(
                    status.content,
                    color = Color.White,
                    modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = 96.dp, start = 16.dp, end = 16.dp),
                )
            }
        }
    }
}

/**
 * Plays a video story: the local copy when the media cache has one, else the network URL (the
 * listener falls back to it once if the local copy fails).
 */
@Composable
private fun StoryVideoPlayer(
    status: StatusDto,
    paused: Boolean,
    onReady: () -> Unit = StoryVideoCallbackNoOp,
    onEnded: () -> Unit = StoryVideoCallbackNoOp,
) {
    val context = LocalContext.current
    // orEmpty turns a null result into a String so it can serve as the fallback below and be
    // passed to the listener.
    val networkUrl = resolveMediaUrl(status.mediaUrl).orEmpty()
    val resolvedPlayUrl = resolvePlayableMediaUrl(status.mediaUrl) ?: networkUrl
    // Keyed on status.id, so the URL is set once per story; later changes come only through the
    // listener, which holds this State.
    val playUrl = remember(status.id) { mutableStateOf(resolvedPlayUrl) }
    // Starts true so the spinner shows until the listener reports otherwise.
    val buffering = remember(status.id) { mutableStateOf(true) }
    val loadError = remember(status.id) { mutableStateOf(false) }
    val readyCb = rememberUpdatedState(onReady)
    val endedCb = rememberUpdatedState(onEnded)
    // Keyed on playUrl.value: when the listener switches the URL, a new player is built for the
    // new source, and the DisposableEffect keyed on the old player cleans that player up.
    val exoPlayer = remember(playUrl.value) {
        ExoPlayer.Builder(context).build().apply {
            setMediaItem(MediaItem.fromUri(playUrl.value))
            prepare()
        }
    }
    // SideEffect runs after every successful composition, so playWhenReady follows paused on each
    // recomposition.
    SideEffect { exoPlayer.playWhenReady = !paused }
    // Keyed on the player, so each new player gets a fresh listener holding the URL it was built
    // for; the returned disposable runs when the player changes or the composable leaves.
    DisposableEffect(exoPlayer) {
        val listener = StoryVideoPlayerListener(endedCb, buffering, readyCb, playUrl.value, networkUrl, playUrl, loadError)
        exoPlayer.addListener(listener)
        StoryVideoPlayerDisposable(exoPlayer, listener)
    }
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        AndroidView(factory = PlayerViewFactory(exoPlayer), modifier = Modifier.fillMaxSize())
        // An error takes precedence over buffering, so only one overlay shows at a time.
        when {
            loadError.value -> Text("Не удалось загрузить видео", color = Color.White.copy(alpha = 0.7f))
            buffering.value -> CircularProgressIndicator(color = Color.White)
        }
    }
}

/** Comments of the current story with a field to add one. */
@Composable
private fun CommentsSheet(viewModel: StoryViewerViewModel, onClose: () -> Unit) {
    // Both flows come from the view model; sheetBusy is shared with ViewersSheet.
    val comments by viewModel.comments.collectAsState()
    val busy by viewModel.sheetBusy.collectAsState()
    // The draft and its error live only while the sheet is open and are dropped when it closes.
    val draft = remember { mutableStateOf("") }
    val error = remember { mutableStateOf("") }
    SheetPanel(title = "Комментарии", busy = busy, onClose = onClose) {
        LazyColumn(Modifier.fillMaxWidth().heightIn(max = 320.dp)) {
            // LazyColumn keys must be unique, so two comments with the same id would clash.
            items(comments, key = { it.id }) { c ->
                Column(Modifier.padding(vertical = 6.dp)) {
                    // Falls back to the numeric userId when the comment has no user object.
                    Text(c.user?.displayName ?: "${c.userId}", color = Color.White.copy(alpha = 0.6f), fontSize = 12.sp)
                    Text(c.body, color = Color.White)
                }
            }
        }
        if (error.value.isNotBlank()) Text(error.value, color = Color(0xFFFF8A80), fontSize = 13.sp)
        Row(verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(
                value = draft.value,
                onValueChange = { draft.value = it; error.value = "" },
                modifier = Modifier.weight(1f),
                placeholder = Chrome.commentPlaceholder,
            )
            // On success the draft is cleared; otherwise msg goes into error. The button is
            // disabled while sheetBusy is true.
            IconButton(
                onClick = {
                    viewModel.addComment(draft.value) { ok, msg -> if (ok) draft.value = "" else error.value = msg }
                },
                enabled = !busy,
                modifier = Modifier.semantics { contentDescription = "Отправить комментарий" },
                content = Chrome.sendIcon,
            )
        }
    }
}

/** Who has seen my current story. */
@Composable
private fun ViewersSheet(viewModel: StoryViewerViewModel, onClose: () -> Unit) {
    // Collected here; loading is started by the viewers button via loadViewers.
    val viewers by viewModel.viewers.collectAsState()
    val busy by viewModel.sheetBusy.collectAsState()
    SheetPanel(title = "Просмотры", busy = busy, onClose = onClose) {
        // The empty text shows only once not busy, so it never appears next to the loading
        // spinner.
        if (viewers.isEmpty() && !busy) Text("Пока никто не смотрел", color = Color.White.copy(alpha = 0.6f))
        LazyColumn(Modifier.fillMaxWidth().heightIn(max = 320.dp)) {
            // Keyed on the viewer's user id, which must be unique within the list.
            items(viewers, key = { it.user.id }) { v ->
                Row(Modifier.padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                    Avatar(v.user.displayName, 32.dp, avatarUrl = v.user.avatarUrl)
                    Spacer(Modifier.width(8.dp))
                    Text(v.user.displayName, color = Color.White)
                }
            }
        }
    }
}

/** A dark panel at the bottom over the story; taps inside it don't reach the story's tap layer. */
@Composable
private fun SheetPanel(title: String, busy: Boolean, onClose: () -> Unit, content: @Composable () -> Unit) {
    // The dimmed full-screen layer closes the sheet on any tap outside the panel.
    Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.4f)).clickable(onClick = onClose)) {
        Column(
            Modifier
                .fillMaxWidth()
                .align(Alignment.BottomCenter)
                .background(Color(0xFF1C1C1E), RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp))
                .clickable(onClick = SheetPanelTapSink)
                .padding(16.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(title, color = Color.White, fontSize = 17.sp, modifier = Modifier.weight(1f))
                // The busy spinner sits between the title and the close button.
                if (busy) CircularProgressIndicator(Modifier.size(18.dp), color = Color.White, strokeWidth = 2.dp)
                TextButton(onClick = onClose, content = Chrome.closeLabel)
            }
            // The caller's content fills the panel below the header row.
            content()
        }
    }
}
