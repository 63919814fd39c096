/*
 * Builds the entertainment tab from one ClipsUiState stream. ClipsScreen picks a loading spinner,
 * the invite gate or the feed, then layers the full-screen clip player, the snackbar, the
 * clip-to-status dialog and the publish-success dialog over it. Most user actions go through small
 * action objects that wrap ClipsViewModel, and the composables read the results back from state.
 * The player layer keeps its own Compose state for seek position, control visibility and sheets,
 * and hands it to the page and control builders. While the player is open it asks the host to hide
 * the bottom bar and can force landscape.
 */
package com.wellalix.app.ui.clips

import android.app.Activity
import android.content.pm.ActivityInfo
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.wellalix.app.ui.stories.VideoEditor
import com.wellalix.app.ui.stories.VideoEditorDraft
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.VerticalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.ui.graphics.vector.ImageVector
import com.wellalix.app.data.local.ClipQuality
import kotlinx.coroutines.delay
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import com.wellalix.app.entertainment.YoutubeOpenBus
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import com.wellalix.app.entertainment.YoutubeLocalStore
import com.wellalix.app.ui.theme.brandAccent
import kotlinx.coroutines.launch

/** The entertainment sections; "youtube" is the hub, "tv" the channel list. */
private val ClipsSections = listOf("youtube" to "Видео", "tv" to "ТВ", "films" to "Фильмы", "music" to "Музыка", "radio" to "Радио")

/**
 * The Clips / Entertainment tab: the invite gate until entertainment is unlocked, then the sections,
 * the YouTube hub or the TV filters, and the clip grid; the clip-to-status dialog and its success
 * modal sit on top. [onMainTabBarVisibilityChange] gets true while the player covers the tab (the
 * host hides its bottom bar) and false again when it closes.
 */
@Composable
fun ClipsScreen(
    onMainTabBarVisibilityChange: (Boolean) -> Unit = {},
    isTabVisible: Boolean = true,
    onOpenChats: () -> Unit = {},
    viewModel: ClipsViewModel = hiltViewModel(),
) {
    // Children get the State itself rather than a snapshot, so action objects built here read the
    // newest value when they run.
    val state = viewModel.state.collectAsState()
    val s = state.value
    val context = LocalContext.current
    val snackbar = remember { SnackbarHostState() }

    // The view model checks the gate (and loads the catalog once unlocked) when it starts; the gate
    // is checked again whenever the tab comes back into view.
    val wasHidden = remember { mutableStateOf(false) }
    // The first composition with the tab visible does nothing, because wasHidden is still false;
    // only a hide followed by a show re-checks the gate, and it does so silently.
    LaunchedEffect(isTabVisible) {
        if (!isTabVisible) wasHidden.value = true else if (wasHidden.value) viewModel.refreshInviteGate(silent = true)
    }
    // A YouTube link the app was opened with (MainActivity → MainShell → YoutubeOpenBus) plays here.
    LaunchedEffect(Unit) { YoutubeOpenBus.consume()?.let { viewModel.openYoutubeById(it) } }
    // The snackbar runs in the screen's scope: clearing the toast must not cancel it.
    val scope = rememberCoroutineScope()
    // Keyed on the message value, so the effect starts again only when the toast text changes; a
    // null toast ends it at the check below.
    LaunchedEffect(s.toast) {
        val msg = s.toast ?: return@LaunchedEffect
        // Launched in the screen's scope, so the snackbar keeps showing after the effect restarts
        // when the toast is cleared.
        scope.launch { snackbar.showSnackbar(msg) }
        viewModel.clearToast()
    }
    // Unit key inside the condition: the effect runs once each time the player opens, and leaving
    // this branch disposes it through ImmersivePlayerDisposable, which holds the same callback.
    if (s.playerOpen) {
        DisposableEffect(Unit) {
            onMainTabBarVisibilityChange(true)
            ImmersivePlayerDisposable(onMainTabBarVisibilityChange)
        }
    }

    Box(Modifier.fillMaxSize()) {
        when {
            // The spinner wins only while the tab is still locked; once it is unlocked, a silent
            // re-check leaves the feed on screen.
            s.inviteLoading && !s.entertainmentUnlocked -> CircularProgressIndicator(Modifier.align(Alignment.Center), color = brandAccent)
            !s.entertainmentUnlocked -> InviteGate(viewModel, state)
            else -> ClipsFeed(viewModel, s, bottomBarAware = isTabVisible)
        }
        // An open player with an empty feed draws nothing, because the pager needs items to page
        // through.
        if (s.playerOpen && s.items.isNotEmpty()) ClipPlayerLayer(viewModel, state)
        // While MainShell's bottom bar shows, the snackbar, the mini bar and the lists' end keep 88 dp above it.
        SnackbarHost(snackbar, Modifier.align(Alignment.BottomCenter).padding(bottom = if (isTabVisible) 88.dp else 0.dp))
    }
    // Drawn outside the Box; it returns at once when no clip is chosen for the status.
    ToStatusDialog(viewModel, s)
    // A non-null title means a publish just succeeded; the confirm button clears it before
    // switching to chats.
    s.publishSuccessTitle?.let { title ->
        AlertDialog(
            onDismissRequest = ClearPublishSuccessRef(viewModel),
            icon = { PublishSuccessIcon.invoke() },
            title = { Text(title) },
            text = { PublishSuccessHint.invoke() },
            confirmButton = {
                TextButton(onClick = {
                    viewModel.clearPublishSuccess()
                    onOpenChats()
                }) { PublishSuccessDoneLabel(this) }
            },
        )
    }
}

/** Locked entertainment: how many friends joined, the invite link to copy or share, and a re-check. */
@Composable
private fun BoxScope.InviteGate(viewModel: ClipsViewModel, state: State<ClipsUiState>) {
    val context = LocalContext.current
    val s = state.value
    Column(
        Modifier.align(Alignment.Center).fillMaxWidth().padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("Развлечения откроются после приглашений", fontWeight = FontWeight.Bold, fontSize = 18.sp)
        // Both counts come straight from the view model's state, for example "Приглашено: 1 из 3".
        Text("Приглашено: ${s.invitedCount} из ${s.requiredInvites}", color = MaterialTheme.colorScheme.onSurfaceVariant)
        s.unlockMessage?.let { Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant) }
        // The link line appears only after the view model has filled in a non-blank link.
        if (s.inviteLink.isNotBlank()) Text(s.inviteLink, color = brandAccent)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            // These actions get the State rather than a snapshot, so they use the link as it is
            // when tapped.
            TextButton(onClick = CopyInviteLinkAction(context, viewModel, state)) { Text("Скопировать ссылку") }
            Button(onClick = ShareInviteAction(viewModel, this@InviteGate, state, context)) { Text("Пригласить") }
            IconButton(onClick = RefreshInviteGateAction(viewModel)) { InviteGateRefreshIcon.invoke() }
        }
    }
}

/**
 * The unlocked tab: section chips, the section's own filters, and the clip grid (the music, films
 * and radio panels in theirs); the mini bar while music or radio plays, and the share sheet.
 */
@Composable
private fun ClipsFeed(viewModel: ClipsViewModel, s: ClipsUiState, bottomBarAware: Boolean) {
    val context = LocalContext.current
    // Local to the feed: the radio and films panels set it to share an item, and the sheet below
    // clears it on dismiss.
    val sharePayload = remember { mutableStateOf<EntSharePayload?>(null) }
    Column(Modifier.fillMaxSize()) {
        ChipRow(ClipsSections, s.section, SetSectionAction(viewModel))
        val catalog = s.catalog
        // Service and rubric rows belong to the catalog sections only, and appear once the catalog
        // has loaded and the list is non-empty.
        if (s.section != "youtube" && s.section != "tv" && catalog != null) {
            if (catalog.services.isNotEmpty()) ChipRow(catalog.services.map { it.id to it.title }, s.service, SetServiceAction(viewModel))
            // trim drops the leading space when a rubric has no emoji, so "" and "News" give
            // "News".
            if (catalog.rubrics.isNotEmpty()) ChipRow(catalog.rubrics.map { it.id to "${it.emoji} ${it.title}".trim() }, s.rubric, SetRubricAction(viewModel))
        }
        if (s.section == "tv") {
            // The country row is hidden while the TV catalog is null or has no countries.
            s.tvCatalog?.countries?.takeIf { it.isNotEmpty() }?.let { countries ->
                ChipRow(countries.map { it.id to "${it.emoji} ${it.title}".trim() }, s.tvCountry, SetTvCountryRef(viewModel))
            }
            if (s.tvGroups.isNotEmpty()) ChipRow(s.tvGroups.map { it.id to it.title }, s.tvGroup, SetTvGroupRef(viewModel))
        }
        if (s.section == "youtube") {
            // Keyed on the active clip and the mode, the continue-watching list is read again from
            // YoutubeLocalStore only when a clip opens or the mode changes, not on every
            // recomposition.
            YoutubeHubBar(
                state = s,
                continueWatching = remember(s.activeClipId, s.ytMode) { YoutubeLocalStore.listHistory(context) },
                onMode = SetYtModeRef(viewModel),
                onQueryChange = SetYtQueryRef(viewModel),
                onSearch = RunYtSearchRef(viewModel),
                onToggleRegion = ToggleYtRegionOpenRef(viewModel),
                onToggleCats = ToggleYtCatsOpenRef(viewModel),
                onRegion = SetYtRegionRef(viewModel),
                onCategory = SetYtCategoryRef(viewModel),
                onSearchOrder = SetYtSearchOrderRef(viewModel),
                onSearchDuration = SetYtSearchDurationAction(viewModel),
                onClearHistory = ClearYtHistoryAction(viewModel),
                onContinue = OpenClipAction(viewModel),
                modifier = Modifier.padding(horizontal = 12.dp),
            )
        }
        // weight(1f) gives this box the height the chip rows leave over; the 88 dp keeps the
        // grid's end and the mini bar above the host's bottom bar.
        Box(Modifier.weight(1f).fillMaxWidth().padding(bottom = if (bottomBarAware) 88.dp else 0.dp)) {
            // Branch order matters: the music, radio and films panels show whatever the loading or
            // error state. Otherwise the spinner covers the catalog load and the first feed page.
            // An error shows only when there are no items, so a failed refresh with items keeps
            // the grid.
            when {
                s.section == "music" -> EntertainmentMusicPanel(viewModel.editorApi(), viewModel::showToast)
                s.section == "radio" -> EntertainmentRadioPanel(sharePayload, viewModel::showToast)
                s.section == "films" -> EntertainmentFilmsPanel(sharePayload, viewModel::showToast)
                s.loadingCatalog || (s.loadingFeed && s.items.isEmpty()) ->
                    CircularProgressIndicator(Modifier.align(Alignment.Center), color = brandAccent)
                s.error != null && s.items.isEmpty() -> Column(
                    Modifier.align(Alignment.Center).padding(24.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(s.error, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    // Retry reloads the catalog if it never arrived, and otherwise refreshes the
                    // feed.
                    TextButton(onClick = if (s.catalog == null) ({ viewModel.loadCatalog() }) else ({ viewModel.refreshFeed() })) {
                        RetryLabel(this)
                    }
                }
                else -> ClipGrid(viewModel, s)
            }
            // A minimised clip reopens where it stopped (openClip resumes from the background position).
            EntertainmentMiniBar(Modifier.align(Alignment.BottomCenter)) { videoId ->
                s.items.firstOrNull { it.videoId == videoId }?.let(OpenClipAction(viewModel)) ?: viewModel.openYoutubeById(videoId)
            }
        }
    }
    // The sheet stays up until its dismiss callback sets the payload back to null.
    sharePayload.value?.let { payload ->
        EntShareSheet(payload, viewModel.editorApi(), viewModel.currentUserId.collectAsState().value, viewModel::showToast) { sharePayload.value = null }
    }
}

/**
 * Two fixed columns, with the cell span chosen by ClipGridItemSpan from whether YouTube shorts are
 * listed. Items are keyed by clip id, falling back to the index when there is none.
 */
@Composable
private fun ClipGrid(viewModel: ClipsViewModel, s: ClipsUiState) {
    val items = s.items
    val shorts = s.section == "youtube" && s.ytMode == "short"
    val span = ClipGridItemSpan(shorts)
    val keyAt = ClipGridKeyAt(items, ClipGridIdSelector)
    LazyVerticalGrid(
        columns = GridCells.Fixed(2),
        modifier = Modifier.fillMaxSize(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        contentPadding = androidx.compose.foundation.layout.PaddingValues(12.dp),
    ) {
        items(
            count = items.size,
            key = { keyAt(it) ?: it },
            span = ClipGridSpanAt(items) { scope, _ -> span(scope) },
            contentType = ClipGridContentTypeAt(items, ClipGridNoContentType),
        ) { index ->
            ClipGridItem(items, index, shorts, OpenClipAction(viewModel), showYtStats = s.section == "youtube")
        }
        // A full-width footer appears only on the YouTube section while the server has given a
        // next-page token.
        if (s.section == "youtube" && s.ytNextPageToken.isNotBlank()) {
            item(span = { GridItemSpan(maxLineSpan) }) {
                ClipGridFooter(items, s.ytLoadingMore, LoadMoreYoutubeAction(viewModel))(this)
            }
        }
    }
}

/** One scrolling row of selectable chips (id to label); [onPick] gets the chip's id. */
@Composable
internal fun ChipRow(chips: List<Pair<String, String>>, selected: String, onPick: (String) -> Unit) {
    // The row scrolls sideways, so any number of chips fits; a selected id that matches no chip
    // leaves all of them unhighlighted.
    Row(
        Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 12.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        chips.forEach { (id, label) ->
            val active = id == selected
            // The 999 dp corner radius rounds each chip into a pill whatever its height.
            Text(
                label,
                modifier = Modifier
                    .clip(RoundedCornerShape(999.dp))
                    .background(if (active) brandAccent.copy(alpha = 0.22f) else Color.White.copy(alpha = 0.06f))
                    .clickable { onPick(id) }
                    .padding(horizontal = 12.dp, vertical = 6.dp),
                color = if (active) brandAccent else MaterialTheme.colorScheme.onSurface,
                fontWeight = if (active) FontWeight.SemiBold else FontWeight.Normal,
            )
        }
    }
}

/**
 * Clip to my story: the server prepares the clip (with progress), then a caption and publish; a
 * failed preparation offers a retry, "Редактор" opens the downloaded clip in the story editor, and
 * "Без редактирования" publishes the prepared clip as it is.
 */
@Composable
private fun ToStatusDialog(viewModel: ClipsViewModel, s: ClipsUiState) {
    // The dialog exists only while the state names a clip for the status.
    val clip = s.toStatusClip ?: return
    // Keyed by clip id and seeded once from the state's caption; typing then edits only this local
    // copy until publish.
    val caption = remember(clip.id) { mutableStateOf(s.toStatusCaption.orEmpty()) }
    val editing = remember(clip.id) { mutableStateOf(false) }
    // The dialog cannot be dismissed while a publish is running.
    AlertDialog(
        onDismissRequest = { if (!s.toStatusPublishing) viewModel.dismissToStatus() },
        title = { Text(clip.title, maxLines = 2) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // An error shows first, then preparation progress, and only then the caption
                // field, so a failed or running preparation hides the caption.
                when {
                    s.toStatusPrepareError != null -> {
                        ToStatusPrepareErrorTitle()
                        Text(s.toStatusPrepareError, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                    s.toStatusPreparing -> {
                        LinearProgressIndicator(progress = PrepareMinProgressFraction(s.toStatusPreparePct), modifier = Modifier.fillMaxWidth())
                        Text(s.toStatusPrepareLabel, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                    else -> {
                        OutlinedTextField(
                            caption.value,
                            ClipStatusCaptionChangeAction(caption),
                            Modifier.fillMaxWidth(),
                            enabled = !s.toStatusPublishing,
                            label = { ToStatusCaptionLabel.invoke() },
                        )
                        if (s.toStatusPublishing) {
                            // A negative percentage, such as -1, means the total is unknown and
                            // gives an indeterminate bar.
                            if (s.toStatusProgressPct >= 0) {
                                LinearProgressIndicator(progress = ClipStatusProgressFraction(s.toStatusProgressPct), modifier = Modifier.fillMaxWidth())
                            } else {
                                LinearProgressIndicator(Modifier.fillMaxWidth())
                            }
                            Text(s.toStatusProgressLabel, color = MaterialTheme.colorScheme.onSurfaceVariant)
                        }
                    }
                }
            }
        },
        confirmButton = {
            when {
                // The confirm slot holds retry after an error and publish when idle, and stays
                // empty while preparing or publishing.
                s.toStatusPrepareError != null -> TextButton(onClick = RetryPrepareToStatusAction(viewModel)) { RetryLabel(this) }
                !s.toStatusPreparing && !s.toStatusPublishing -> Button(
                    onClick = ClipStatusPublishAction({ viewModel.publishToStatus(it, s.toStatusEdit) }, caption),
                ) { with(ToStatusPublishLabel) { invoke() } }
            }
        },
        dismissButton = {
            Row {
                // "Без редактирования" appears only when an edit recipe exists and nothing is
                // running, and it publishes with a null recipe.
                if (!s.toStatusPreparing && s.toStatusPrepareError == null && !s.toStatusPublishing && s.toStatusEdit != null) {
                    TextButton(onClick = ClipStatusPublishAction({ viewModel.publishToStatus(it, null) }, caption)) { ToStatusUneditedLabel(this) }
                }
                // The editor needs the downloaded local copy, so the button waits for its uri.
                if (!s.toStatusPreparing && !s.toStatusPublishing && s.toStatusLocalPreviewUri != null) {
                    TextButton(onClick = { editing.value = true }) { ToStatusEditorLabel(this) }
                }
                // Cancel stays visible but is disabled during publish, in step with the blocked
                // dismiss above.
                TextButton(onClick = { viewModel.dismissToStatus() }, enabled = !s.toStatusPublishing) { ToStatusCancelLabel(this) }
            }
        },
    )
    // "Редактор": the downloaded clip in the story editor, whose "Готово" posts it with its recipe.
    val preview = s.toStatusLocalPreviewUri
    // A full-width dialog; its remembered editor state is created again each time it opens, seeded
    // from the current caption.
    if (editing.value && preview != null) {
        Dialog(onDismissRequest = { editing.value = false }, properties = DialogProperties(usePlatformDefaultWidth = false)) {
            VideoEditor(
                uri = Uri.parse(preview),
                api = viewModel.editorApi(),
                publishing = s.toStatusPublishing,
                draft = remember { mutableStateOf(VideoEditorDraft(caption = caption.value)) },
                captionField = remember { mutableStateOf(TextFieldValue(caption.value)) },
                overlayField = remember { mutableStateOf(TextFieldValue("")) },
                emojiTarget = remember { mutableStateOf("caption") },
                showEmoji = remember { mutableStateOf(false) },
                videoPublishPct = remember { mutableIntStateOf(0) },
                error = remember { mutableStateOf(null) },
                onClose = { editing.value = false },
                onPublish = { text, recipe ->
                    editing.value = false
                    caption.value = text
                    viewModel.publishToStatus(text, recipe)
                },
            )
        }
    }
}

/** Shows the player's controls again and restarts their hide timer. */
internal fun pulseChrome(chromeVisible: MutableState<Boolean>, chromeBump: MutableIntState) {
    // Showing the controls alone would not restart the timer if they were already visible; bumping
    // the counter changes the hide effect's key.
    chromeVisible.value = true
    chromeBump.intValue++
}

internal fun setShowMoreSheet(showMoreSheet: MutableState<Boolean>, show: Boolean) {
    showMoreSheet.value = show
}

internal fun setShowDesc(showDesc: MutableState<Boolean>, show: Boolean) {
    showDesc.value = show
}

/**
 * The tab index is handed to YoutubeDescSheet as its initial tab when the description sheet opens.
 */
internal fun setDescInitialTab(descInitialTab: MutableIntState, tab: Int) {
    descInitialTab.intValue = tab
}

/** Seconds as m:ss, or h:mm:ss from an hour on (75 gives 1:15). */
internal fun formatSeconds(sec: Int): String {
    // Negative input shows as 0:00; 3725 gives 1:02:05 and 59 gives 0:59.
    val s = sec.coerceAtLeast(0)
    return if (s >= 3600) "%d:%02d:%02d".format(s / 3600, s / 60 % 60, s % 60) else "%d:%02d".format(s / 60, s % 60)
}

internal fun setPlayerPaused(playerPaused: MutableState<Boolean>, paused: Boolean) {
    playerPaused.value = paused
}

/** The title line under the player; null (no line) for a blank title. */
internal fun clipDisplayTitle(title: String): String? = title.trim().takeIf { it.isNotEmpty() }

/**
 * The clip player over the tab: the feed as a vertical pager from the opened clip, the channel,
 * title and seek bar below, close / sound / quality / fullscreen / more on top. Its controls hide
 * three seconds after the last touch while playing.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ClipPlayerLayer(viewModel: ClipsViewModel, state: State<ClipsUiState>) {
    val s = state.value
    val items = s.items
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val quality = viewModel.clipQuality.collectAsState().value
    // An active clip that is not in the list gives -1, clamped to the first page; the initial page
    // counts only when the pager state is first created.
    val pagerState = rememberPagerState(initialPage = items.indexOfFirst { it.id == s.activeClipId }.coerceAtLeast(0)) { items.size }
    // Filled by the active page's seek reports and read by the seek bar: the fraction, the
    // duration in ms and the function that seeks.
    val seekFraction = remember { mutableFloatStateOf(0f) }
    val seekDurationMs = remember { mutableLongStateOf(0L) }
    val seekHandler = remember { mutableStateOf<((Float) -> Unit)?>(null) }
    val seekScrubbing = remember { mutableStateOf(false) }
    val chromeVisible = remember { mutableStateOf(true) }
    val chromeBump = remember { mutableIntStateOf(0) }
    val playerPaused = remember { mutableStateOf(false) }
    // Holds the id of the first appended related clip until it shows up in items.
    val pendingRelatedScrollId = remember { mutableStateOf<String?>(null) }
    val descInitialTab = remember { mutableIntStateOf(0) }
    val showDesc = remember { mutableStateOf(false) }
    val showMoreSheet = remember { mutableStateOf(false) }
    val likeTick = remember { mutableIntStateOf(0) }
    val onOpenChannel = OpenYtChannelAction(viewModel)
    // Follows the pager, so the bar, the rail and the sheets all describe the page on screen.
    val current = items.getOrNull(pagerState.currentPage)
    // The null-safe equals returns false for a missing page, so isYoutube is false when current is
    // null.
    val isYoutube = current?.service.equals("youtube", ignoreCase = true)

    // Back closes the player instead of leaving the tab.
    BackHandler(onBack = ClosePlayerAction(viewModel))
    // "Полный экран" asks the activity for landscape; leaving it puts the orientation back (Restore).
    // Closing the player clears it too (Reset), unless the player opened in fullscreen, where Restore does.
    val activity = context as? Activity
    // The effect lives only while fullscreen is on; leaving fullscreen disposes it and
    // ClipPlayerLayerOrientationRestore receives the activity.
    if (s.landscapeFullscreen) {
        DisposableEffect(activity) {
            activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            ClipPlayerLayerOrientationRestore(activity)
        }
    }
    // Takes the fullscreen flag as it was when the player opened, because the effect is keyed only
    // on the activity.
    DisposableEffect(activity) { ClipPlayerLayerOrientationReset(s.landscapeFullscreen, activity) }
    // Any bump, pause or scrub change restarts the three-second timer; while paused or scrubbing
    // the controls are never hidden, though this effect never shows them.
    LaunchedEffect(chromeBump.intValue, playerPaused.value, seekScrubbing.value) {
        if (!playerPaused.value && !seekScrubbing.value) {
            delay(3000)
            chromeVisible.value = false
        }
    }
    // Related clips appended at the end: move on to the first of them.
    LaunchedEffect(pendingRelatedScrollId.value, items.size) {
        val id = pendingRelatedScrollId.value ?: return@LaunchedEffect
        val index = items.indexOfFirst { it.id == id }
        if (index >= 0) {
            // Cleared before scrolling so the scroll happens once.
            pendingRelatedScrollId.value = null
            pagerState.animateScrollToPage(index)
        }
    }

    Box(Modifier.fillMaxSize().background(Color.Black)) {
        val page = ClipPlayerLayerPage(
            items, pagerState, s.muted, quality, s.ytPlaybackRate, s.ytResumeSeekSec, seekFraction, seekDurationMs, seekHandler,
            scope, s.ytRelatedLoading, AppendRelatedAction(viewModel), pendingRelatedScrollId, playerPaused, chromeVisible, chromeBump,
        )
        // Pages are keyed by clip id, falling back to the index, so appending related clips keeps
        // the current page in place.
        VerticalPager(state = pagerState, modifier = Modifier.fillMaxSize(), key = { items.getOrNull(it)?.id ?: it }) { p -> page(this, p) }
        AnimatedVisibility(chromeVisible.value, Modifier.align(Alignment.BottomStart), enter = fadeIn(), exit = fadeOut()) {
            ClipPlayerLayerContent(
                s.landscapeFullscreen, current, isYoutube, s.ytRelatedLoading, seekDurationMs, seekHandler, seekFraction, seekScrubbing,
                chromeVisible, chromeBump, context, onOpenChannel, FollowToastAction(viewModel, state), descInitialTab, showDesc,
            )
        }
        // The side rail is for YouTube clips in portrait only.
        if (current != null && isYoutube && !s.landscapeFullscreen) {
            // Read from local storage, and read again whenever likeTick is bumped by a like change
            // from the rail.
            val liked = remember(current.id, likeTick.intValue) { YoutubeLocalStore.isLiked(context, current.videoId) }
            val onLikeChanged = FavoriteToastAction(viewModel, state)
            AnimatedVisibility(chromeVisible.value, Modifier.align(Alignment.CenterEnd).padding(end = 8.dp), enter = fadeIn(), exit = fadeOut()) {
                ClipRailContent(
                    current, onOpenChannel, liked, s.ytRelatedLoading, AppendRelatedAction(viewModel), context,
                    { clip, now -> likeTick.intValue++; onLikeChanged(clip, now) },
                    descInitialTab, showDesc, chromeVisible, chromeBump, pendingRelatedScrollId,
                )(this)
            }
        }
        Row(Modifier.fillMaxWidth().statusBarsPadding().padding(4.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = ClosePlayerAction(viewModel)) { Icon(Icons.Filled.Close, "Закрыть", tint = Color.White) }
            Spacer(Modifier.weight(1f))
            IconButton(onClick = ToggleMuteAction(viewModel)) { ClipMuteIcon(s.muted)() }
            IconButton(onClick = ShowQualityAction(viewModel)) { PlayerQualityIcon() }
            if (s.landscapeFullscreen) {
                // Both buttons flip the same fullscreen flag through SetLandscapeFullscreenAction,
                // which starts or ends the orientation effect above.
                IconButton(onClick = ExitFullscreenAction(SetLandscapeFullscreenAction(viewModel))) { PlayerExitFullscreenIcon() }
            } else {
                IconButton(onClick = LandscapeFullscreenAction(SetLandscapeFullscreenAction(viewModel))) { PlayerFullscreenIcon() }
            }
            // Without a current page there is nothing for the more sheet to act on.
            if (current != null) IconButton(onClick = ShowMoreSheetAction(showMoreSheet)) { PlayerMoreIcon() }
        }
    }

    if (s.showQualitySheet) {
        ModalBottomSheet(onDismissRequest = HideQualityAction(viewModel), dragHandle = { PlayerSheetDragHandle() }) {
            val pick = SetQualityAction(viewModel)
            // The chosen quality is highlighted; picking one sets it and hides the sheet in the
            // same tap.
            ClipQuality.entries.forEach { q ->
                Text(
                    q.label,
                    Modifier.fillMaxWidth().clickable { pick(q); viewModel.setShowQuality(false) }.padding(horizontal = 20.dp, vertical = 14.dp),
                    color = if (q == quality) brandAccent else MaterialTheme.colorScheme.onSurface,
                )
            }
            Spacer(Modifier.height(24.dp))
        }
    }
    if (showMoreSheet.value && current != null) {
        ModalBottomSheet(onDismissRequest = ClipPlayerHideMoreSheetAction(showMoreSheet), dragHandle = { PlayerSheetDragHandle() }) {
            ClipPlayerLayerMoreSheetContent(
                ShowQualityAction(viewModel), s.ytPlaybackRate, CycleYtPlaybackRateAction(viewModel), MinimizeYtToMiniAction(viewModel),
                current, showMoreSheet, descInitialTab, showDesc,
            )(this)
            Column(Modifier.padding(horizontal = 12.dp)) {
                // The more sheet closes before the status dialog opens; the clip is the one on the
                // pager page shown at composition time.
                YtMoreSheetRow(Icons.Filled.AddCircle, "В мой статус", ClipStatusPageAction(items, pagerState.currentPage) {
                    showMoreSheet.value = false
                    OpenToStatusAction(viewModel)(it)
                })
            }
            Spacer(Modifier.height(24.dp))
        }
    }
    // The description sheet needs a current clip; its channel action also hides it, through
    // ClipPlayerDescChannelAction.
    if (showDesc.value && current != null) {
        YoutubeDescSheet(
            clip = current,
            api = viewModel.editorApi(),
            onDismiss = ClipPlayerHideDescAction(showDesc),
            onChannel = ClipPlayerDescChannelAction(onOpenChannel, showDesc),
            onFollowChanged = FollowToastAction(viewModel, state),
            onLikeChanged = FavoriteToastAction(viewModel, state),
            onShare = ClipPlayerShareAction(context),
            initialTab = descInitialTab.intValue,
        )
    }
}

/** One row of the player's "more" sheet. */
@Composable
internal fun YtMoreSheetRow(icon: ImageVector, label: String, onClick: () -> Unit) {
    // The clip comes before clickable, so the touch ripple keeps the rounded corners.
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).clickable(onClick = onClick).padding(horizontal = 8.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, contentDescription = null, tint = Color.White, modifier = Modifier.size(22.dp))
        Spacer(Modifier.width(14.dp))
        Text(label, color = Color.White, fontSize = 15.sp)
    }
}

/** One button of the player's side rail: a round icon over its label. */
@Composable
internal fun YtRailAction(icon: ImageVector, text: String, onClick: () -> Unit, tint: Color = Color.White, active: Boolean = false) {
    // Same ripple order as the sheet row: clip, then clickable, then padding.
    Column(
        Modifier.clip(RoundedCornerShape(14.dp)).clickable(onClick = onClick).padding(4.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // An active button sits on its own tint at 18% alpha; an inactive one uses a fixed dark
        // colour at 42% alpha.
        Box(
            Modifier.size(44.dp).clip(CircleShape).background(if (active) tint.copy(alpha = 0.18f) else Color(0xFF0E1621).copy(alpha = 0.42f)),
            contentAlignment = Alignment.Center,
        ) {
            Icon(icon, contentDescription = null, tint = tint, modifier = Modifier.size(24.dp))
        }
        Text(text, color = Color.White, fontSize = 11.sp)
    }
}
