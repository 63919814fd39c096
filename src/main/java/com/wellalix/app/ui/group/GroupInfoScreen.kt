/*
 * Renders the info screen for one chat and adapts it to the chat kind: a private chat shows its
 * peer's profile, calls, gifts and a block toggle, and a group or channel shows its members, admin
 * tools and invite link. The screen collects the view model's flows, calls vm.load once per chatId
 * and then reads the loaded chat to decide which rows, dialogs and overlays to compose. Many
 * dialogs and overlays are driven by remembered flags or nullable values that the list rows set
 * and the dialogs clear. Some state holders are passed as MutableState objects so helper actions
 * outside this composable can flip them. Below the screen sit an add-members dialog with live
 * search, a plural-ending helper, a settings plate with switches, and a classifier that puts each
 * shared message into one media tab.
 */
package com.wellalix.app.ui.group

import android.Manifest
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.ExitToApp
import androidx.compose.material.icons.filled.Face
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Divider
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.ScaffoldDefaults
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.FileProvider
import androidx.hilt.navigation.compose.hiltViewModel
import com.wellalix.app.call.CallManagerEntryPoint
import com.wellalix.app.call.PeerCallCosmetics
import com.wellalix.app.data.model.UserDto
import com.wellalix.app.media.rememberSaveMediaToGallery
import com.wellalix.app.ui.ChatNavArgs
import com.wellalix.app.ui.chat.GiftSendSheet
import com.wellalix.app.ui.chat.GiftsGallerySheet
import com.wellalix.app.ui.components.AlbumMediaItem
import com.wellalix.app.ui.components.Avatar
import com.wellalix.app.ui.components.AlbumGalleryViewer
import com.wellalix.app.ui.components.AvatarCropDialog
import com.wellalix.app.ui.components.FullScreenImageViewer
import com.wellalix.app.ui.components.FullScreenVideoViewer
import com.wellalix.app.ui.components.GlassPanel
import com.wellalix.app.ui.components.ProfileMusicBar
import com.wellalix.app.ui.components.ProfilePeerDetailsPlate
import com.wellalix.app.ui.components.ProfileShowcaseSection
import com.wellalix.app.ui.components.buildPublicPeerPreview
import com.wellalix.app.ui.components.loadPeerProfileData
import com.wellalix.app.ui.gallery.ProfileGalleryPreview
import com.wellalix.app.data.model.ProfileGalleryDto
import com.wellalix.app.data.model.ProfileMusicDto
import com.wellalix.app.ui.components.SharedMediaTab
import com.wellalix.app.ui.components.SharedMediaTabClick
import com.wellalix.app.ui.components.SharedMediaTabLabel
import com.wellalix.app.ui.components.resolveMediaUrl
import coil.compose.AsyncImage
import androidx.compose.ui.layout.ContentScale
import com.wellalix.app.ui.components.MuteDurationSheet
import com.wellalix.app.ui.components.OfficialAccounts
import dagger.hilt.android.EntryPointAccessors
import java.io.File
import java.time.Instant
import kotlinx.coroutines.launch
import androidx.compose.material3.Surface
import androidx.compose.runtime.MutableState
import androidx.compose.ui.window.Dialog
import androidx.compose.material.icons.automirrored.filled.Article
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.CleaningServices
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material.icons.filled.Wallpaper
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.Switch
import com.wellalix.app.ui.components.TelegramPlate

/**
 * Until the chat loads, the chatType and title arguments stand in for the server's type and title,
 * so the right layout appears at once; onOpenChat falls back to onBack when the caller gives no
 * separate chat route.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun GroupInfoScreen(
    chatId: Long,
    title: String,
    chatType: String = "private",
    onBack: () -> Unit,
    onLeft: () -> Unit,
    onOpenChat: () -> Unit = onBack,
    onOpenSecretChat: (Long, String) -> Unit = { _, _ -> },
    onOpenGallery: (Long, String) -> Unit = { _, _ -> },
    vm: GroupInfoViewModel = hiltViewModel(),
) {
    // The State object is kept as well as the delegate because GroupInfoGlassPanelContent takes
    // chatState itself and reads the current chat through it.
    val chatState = vm.chat.collectAsState()
    val chat by chatState
    val me by vm.me.collectAsState()
    val msg by vm.msg.collectAsState()
    val pinned by vm.pinned.collectAsState()
    val peerBlocked by vm.peerBlocked.collectAsState()
    val searchResults by vm.searchResults.collectAsState()
    val searching by vm.searching.collectAsState()
    val sharedMedia by vm.sharedMedia.collectAsState()
    val sharedMediaLoading by vm.sharedMediaLoading.collectAsState()

    // Seeded with the navigation title and then overwritten by the effect that watches
    // chat?.title, so a server title change replaces whatever the admin has typed.
    var newTitle by remember { mutableStateOf(title) }
    var showAddMembers by remember { mutableStateOf(false) }
    // Several flags are held as State objects and then delegated, so the same holder can be handed
    // to helper actions and panels that set or clear it from outside this function.
    val showLeaveConfirmState = remember { mutableStateOf(false) }
    var showLeaveConfirm by showLeaveConfirmState
    val showRotateInviteConfirmState = remember { mutableStateOf(false) }
    var showRotateInviteConfirm by showRotateInviteConfirmState
    var showDeleteConfirm by remember { mutableStateOf(false) }
    var showClearConfirm by remember { mutableStateOf(false) }
    val showWallpaperSheetState = remember { mutableStateOf(false) }
    var showWallpaperSheet by showWallpaperSheetState
    // Редактируемые slug/описание канала.
    val channelSlugState = remember { mutableStateOf("") }
    var channelSlug by channelSlugState
    val channelDescriptionState = remember { mutableStateOf("") }
    var channelDescription by channelDescriptionState
    // Setting this to true composes the export effect further down, whose finally block sets it
    // back to false, so each tap runs one export.
    var exportRequested by remember { mutableStateOf(false) }
    // The URL the avatar viewer shows; it is set together with fullscreenAvatarOpen and both are
    // cleared when the viewer closes.
    var fullscreenAvatar by remember { mutableStateOf<String?>(null) }
    // Полноэкранный просмотр фото чата.
    var fullscreenAvatarOpen by remember { mutableStateOf(false) }
    // Полноэкранное фото/гифка из общих медиа — открывается поверх экрана.
    var fullscreenImage by remember { mutableStateOf<String?>(null) }
    // Полноэкранное видео из общих медиа — открывается поверх экрана.
    var fullscreenVideo by remember { mutableStateOf<String?>(null) }
    // Полноэкранный просмотр альбома: вложения, стартовый индекс и можно ли сохранять.
    var fullscreenAlbum by remember { mutableStateOf<Triple<List<AlbumMediaItem>, Int, Boolean>?>(null) }
    // The extra-actions dialog is only composed while a peer exists, so this flag has no effect in
    // groups and channels.
    var showMoreActions by remember { mutableStateOf(false) }
    // The shared-media tab shown: an index into SharedMediaTab.
    val mediaTab = remember { mutableIntStateOf(0) }
    // Set by a tap on the header avatar when the user can administer a group or channel, and read
    // by the avatar-actions dialog.
    var showAvatarActions by remember { mutableStateOf(false) }
    // Отправить подарок / галерея подарков (только в ЛС).
    var showGiftSend by remember { mutableStateOf(false) }
    var showGiftsGallery by remember { mutableStateOf(false) }
    // Идёт загрузка нового аватара группы/канала.
    val uploadingAvatarState = remember { mutableStateOf(false) }
    var uploadingAvatar by uploadingAvatarState
    // Holds the image picked for the group avatar until the crop dialog finishes; while it is
    // non-null the crop dialog is shown.
    var cropUri by remember { mutableStateOf<Uri?>(null) }
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // saveMedia takes a URL, a MIME type, a third argument passed as null here, and a callback
    // that receives a message, which every caller here shows as a snackbar.
    val saveMedia = rememberSaveMediaToGallery()
    val snack = remember { SnackbarHostState() }

    // The upload part reads the file, sends it through uploadAvatar and clears uploadingAvatar on
    // every exit; a failure's message is shown, or a default text.
    fun uploadGroupAvatarUri(uri: Uri) =
        groupInfoScreenUploadGroupAvatarUri(ctx, scope, vm, chatId, uploadingAvatarState, snack, uri)

    // Picking a new group photo is a two-step path: the picker result goes into cropUri, the crop
    // dialog produces the cropped image, and only that result is uploaded. A cancelled picker
    // returns null and changes nothing.
    val pickGroupAvatar = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        cropUri = uri
    }
    // Both callbacks clear cropUri before anything else, so the dialog leaves the composition and
    // a second crop cannot start for the same image.
    cropUri?.let { uri ->
        AvatarCropDialog(
            uri = uri,
            onDismiss = { cropUri = null },
            onCropped = { cropped ->
                cropUri = null
                uploadGroupAvatarUri(cropped)
            },
        )
    }
    // The call manager comes from the Hilt entry point on the application context and is
    // remembered, so the lookup runs once while this screen stays in the composition.
    val callManager = remember {
        EntryPointAccessors
            .fromApplication(ctx.applicationContext, CallManagerEntryPoint::class.java)
            .callManager()
    }
    // Звонок с видео или без — запоминается до ответа на запрос разрешений.
    var pendingCallVideo by remember { mutableStateOf<Boolean?>(null) }
    // The permission result arrives outside composition, so the chat and my id are read from the
    // flows' current values rather than from the collected state.
    val callPermissions = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
        val audioGranted = result[Manifest.permission.RECORD_AUDIO] == true
        // The pending call kind is read and cleared at once, so a later permission result cannot
        // reuse it; audio buttons store false and video buttons store true.
        val video = pendingCallVideo
        pendingCallVideo = null
        val current = vm.chat.value
        val myId = vm.me.value
        // The call peer is picked as the shown peer is: the first member other than me, or for a
        // support desk the first non-system account other than me. With no such member, it returns
        // without any message.
        val callPeer = current?.members?.firstOrNull {
            if (current.myRole == "support_desk") it.id != myId && !OfficialAccounts.isSystemOfficialPeer(it) else it.id != myId
        } ?: return@rememberLauncherForActivityResult
        // The microphone is checked first because both call kinds need it. Example: a video call
        // with the microphone granted and the camera denied shows the camera snackbar and starts
        // nothing.
        if (!audioGranted) {
            scope.launch { snack.showSnackbar("Нет доступа к микрофону") }
            return@rememberLauncherForActivityResult
        }
        // An audio call only asks for RECORD_AUDIO, so the camera entry is absent from its result;
        // the check is limited to video == true for that reason.
        if (video == true && result[Manifest.permission.CAMERA] != true) {
            scope.launch { snack.showSnackbar("Нет доступа к камере") }
            return@rememberLauncherForActivityResult
        }
        // The peer's avatar, frame, name plate and colour travel with the call request, and the
        // screen closes right after the call is started.
        callManager.startOutgoing(
            callPeer.id, chatId, callPeer.displayName, video == true,
            PeerCallCosmetics(callPeer.avatarUrl, callPeer.avatarFrame, callPeer.namePlate, callPeer.nameColor),
        )
        onBack()
    }

    // Loading is keyed on chatId, so the view model loads again if the same screen is reused for
    // another chat.
    LaunchedEffect(chatId) { vm.load(chatId) }

    // A null title leaves the text field as it is, so the navigation title stays until the server
    // sends a real one.
    LaunchedEffect(chat?.title) {
        chat?.title?.let { newTitle = it }
    }

    // A missing slug becomes an empty string, so the editable address field never holds null.
    LaunchedEffect(chat?.slug) {
        channelSlug = chat?.slug ?: ""
    }

    // The edited description is reset from the server whenever the description, slug or title
    // changes. A non-blank server description wins; otherwise two channels, matched by slug or
    // title ignoring case, get fixed fallback texts, and every other chat gets an empty string.
    LaunchedEffect(chat?.description, chat?.slug, chat?.title) {
        val chatValue = chat
        val serverDescription =
            chatValue?.description?.takeIf { it.isNotBlank() }
                ?: when {
                    chatValue?.slug.equals("topor", ignoreCase = true) || chatValue?.title.equals("Топор", ignoreCase = true) -> "Горячие новости мира"
                    chatValue?.slug.equals("cyber_topor", ignoreCase = true) || chatValue?.title.equals("КиберТопор", ignoreCase = true) -> "Крупнейший кибер канал"
                    else -> ""
                }
        channelDescription = serverDescription
    }

    // The member whose role-and-removal menu is open; null means no menu.
    var memberMenuFor by remember { mutableStateOf<UserDto?>(null) }

    // The snackbar call suspends until the snackbar is gone, and clearMsg only runs after that. A
    // new message restarts the effect with the new text.
    LaunchedEffect(msg) { msg?.let { snack.showSnackbar(it); vm.clearMsg() } }

    // Either the loaded chat type or the navigation argument is enough to classify the chat, so
    // the group or channel layout shows before loading ends.
    val isGroup = chat?.type == "group" || chatType == "group"
    val isChannel = chat?.type == "channel" || chatType == "channel"
    val isGroupLike = isGroup || isChannel
    val myRole = chat?.myRole
    val isOwner = myRole == "owner"
    val canAdmin = isOwner || myRole == "admin"
    val members = chat?.members ?: emptyList()
    // The count is the larger of the server's memberCount and the loaded list. Example: a server
    // count of 3 with 5 loaded members shows 5; a null count with no members shows 0.
    val memberCount = (chat?.memberCount ?: 0).coerceAtLeast(members.size)
    // These two checks match the same slugs and titles as the description effect above, and only
    // apply to channels.
    val isTopor = isChannel && (chat?.slug.equals("topor", ignoreCase = true) || chat?.title.equals("Топор", ignoreCase = true))
    val isCyberTopor = isChannel && (chat?.slug.equals("cyber_topor", ignoreCase = true) || chat?.title.equals("КиберТопор", ignoreCase = true))
    val toporDescription = "Горячие новости мира"
    val cyberToporDescription = "Крупнейший кибер канал"
    // For every other channel a blank or missing description gives null, so the panel can leave
    // the about text out.
    val channelAbout = when {
        isTopor -> chat?.description?.takeIf { it.isNotBlank() } ?: toporDescription
        isCyberTopor -> chat?.description?.takeIf { it.isNotBlank() } ?: cyberToporDescription
        else -> chat?.description?.takeIf { it.isNotBlank() }
    }
    // В ЛС собеседник — первый участник, кроме себя; у службы поддержки — первый неслужебный аккаунт, кроме себя.
    val peer = if (!isGroupLike) {
        if (myRole == "support_desk") members.firstOrNull { it.id != me && !OfficialAccounts.isSystemOfficialPeer(it) }
        else members.firstOrNull { it.id != me }
    } else null
    // The first matching branch wins: groups and channels use the chat title, a private chat with
    // an official peer uses that account's fixed title, and any other private chat uses the peer's
    // non-blank name, then the chat title, then the navigation title.
    val displayTitle = when {
        isGroupLike -> chat?.title ?: title
        OfficialAccounts.isQubiGpt(peer) -> OfficialAccounts.qubiGptTitle()
        OfficialAccounts.isSupport(peer) -> peer?.displayName?.takeIf { it.isNotBlank() } ?: "Qchat Поддержка"
        OfficialAccounts.isUpdates(peer) -> OfficialAccounts.updatesTitle()
        OfficialAccounts.isAuth(peer) -> OfficialAccounts.authTitle()
        OfficialAccounts.isDev(peer) -> OfficialAccounts.devTitle()
        else -> peer?.displayName?.takeIf { it.isNotBlank() } ?: chat?.title ?: title
    }
    // What the peer's privacy lets me see of their phone, email and online state.
    val peerPreview = peer?.let {
        buildPublicPeerPreview(it.phone, it.email, it.privacyPhone, it.privacyEmail, it.whoSeesPhone, it.whoSeesOnline, it.privacyOnline, it.isOnline)
    }
    // The avatar passed with the navigation args is remembered per chatId and used until the
    // loaded chat or peer supplies one.
    val navAvatar = remember(chatId) { ChatNavArgs.chatAvatar(chatId) }
    // A group or channel prefers its own avatar; a private chat prefers the peer's avatar, then
    // the chat's, and the navigation avatar comes last in both cases.
    val headerAvatarUrl = if (isGroupLike) chat?.avatarUrl ?: navAvatar else peer?.avatarUrl ?: chat?.avatarUrl ?: navAvatar
    // «Заглушён» — по серверному mutedUntil; непонятная дата считается заглушением.
    val muted = chat?.mutedUntil?.let { runCatching { Instant.parse(it).isAfter(Instant.now()) }.getOrDefault(true) } == true
    var showMuteSheet by remember { mutableStateOf(false) }

    // The sheet only reports the chosen minutes to vm.mute; closing it is left to its own dismiss
    // callback.
    if (showMuteSheet) MuteDurationSheet(
        chatTitle = displayTitle,
        currentlyMuted = muted,
        onDismiss = { showMuteSheet = false },
        onSelectMinutes = { minutes -> vm.mute(chatId, minutes) },
    )

    // Отправить подарок / галерея подарков (только ЛС).
    if (showGiftSend && peer != null) {
        // Both gift sheets need a peer, and only private chats resolve one, so group and channel
        // screens never show them.
        GiftSendSheet(
            api = vm.api, peerId = peer.id, peerName = displayTitle,
            onDismiss = { showGiftSend = false }, onOpenChat = onOpenChat,
        )
    }
    if (showGiftsGallery && peer != null) {
        // isSelf is true only when the resolved peer has my own id.
        GiftsGallerySheet(
            api = vm.api,
            userId = peer.id,
            isSelf = peer.id == me,
            ownerName = displayTitle,
            onDismiss = { showGiftsGallery = false },
        )
    }

    if (fullscreenAvatarOpen) {
        // With no avatar URL the save action is null, so the viewer is given nothing to save.
        val onSaveAvatar: (() -> Unit)? = fullscreenAvatar?.let { url ->
            { saveMedia(url, "image/jpeg", null) { m -> scope.launch { snack.showSnackbar(m) } } }
        }
        // Dismissing clears both the open flag and the URL, so the next open starts from a fresh
        // value.
        FullScreenImageViewer(
            fullscreenAvatar, displayTitle, displayTitle,
            onDismiss = {
                fullscreenAvatarOpen = false
                fullscreenAvatar = null
            },
            onSave = onSaveAvatar,
        )
    }

    // Each page is saved with a MIME type taken from its type field: video pages as video/mp4, all
    // other pages as image/jpeg. When saving is not allowed, the viewer gets a null save action.
    fullscreenAlbum?.let { (items, startIndex, allowSave) ->
        val onSavePage: ((AlbumMediaItem) -> Unit)? = if (allowSave) ({ page: AlbumMediaItem ->
            val mime = if (page.type == "video") "video/mp4" else "image/jpeg"
            saveMedia(page.url, mime, null) { m -> scope.launch { snack.showSnackbar(m) } }
        }) else null
        AlbumGalleryViewer(items, startIndex, allowSave, { fullscreenAlbum = null }, onSavePage)
    }

    // Shared photos and GIFs open here; every image is saved as image/jpeg.
    fullscreenImage?.let { src ->
        FullScreenImageViewer(
            imageUrl = src,
            onDismiss = { fullscreenImage = null },
            onSave = { saveMedia(src, "image/jpeg", null) { m -> scope.launch { snack.showSnackbar(m) } } },
        )
    }
    // Shared videos and video notes open here and are saved as video/mp4.
    fullscreenVideo?.let { src ->
        FullScreenVideoViewer(
            videoUrl = src,
            onDismiss = { fullscreenVideo = null },
            onSave = { saveMedia(src, "video/mp4", null) { m -> scope.launch { snack.showSnackbar(m) } } },
        )
    }

    // Действия с фото группы/канала.
    if (showAvatarActions) AlertDialog(
        onDismissRequest = { showAvatarActions = false },
        confirmButton = { TextButton(onClick = { showAvatarActions = false }) { Text("Закрыть") } },
        title = { Text(if (isChannel) "Фото канала" else "Фото группы") },
        text = {
            Column {
                // Opening is offered only when there is a photo; changing is offered to admins
                // even without one, and removing only to admins when a photo exists.
                if (!headerAvatarUrl.isNullOrBlank()) {
                    TextButton(
                        onClick = {
                            showAvatarActions = false
                            fullscreenAvatar = headerAvatarUrl
                            fullscreenAvatarOpen = true
                        },
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text("Открыть фото") }
                }
                if (canAdmin) {
                    TextButton(
                        onClick = {
                            showAvatarActions = false
                            pickGroupAvatar.launch("image/*")
                        },
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text("Сменить фото") }
                    if (!headerAvatarUrl.isNullOrBlank()) {
                        TextButton(
                            onClick = {
                                showAvatarActions = false
                                vm.removeAvatar(chatId)
                            },
                            modifier = Modifier.fillMaxWidth(),
                        ) { Text("Удалить фото") }
                    }
                }
            }
        },
    )

    // Secret chat, wallpaper and export for a private chat; each button closes the dialog before
    // starting its action.
    if (showMoreActions && peer != null) AlertDialog(
        onDismissRequest = { showMoreActions = false },
        confirmButton = { TextButton(onClick = { showMoreActions = false }) { Text("Закрыть") } },
        title = { Text(peer.displayName) },
        text = {
            Column {
                TextButton(
                    onClick = {
                        showMoreActions = false
                        vm.startSecretChat(peer.id) { id, name -> onOpenSecretChat(id, name) }
                    },
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("Секретный чат") }
                TextButton(
                    onClick = {
                        showMoreActions = false
                        showWallpaperSheet = true
                    },
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("Обои чата") }
                TextButton(
                    onClick = {
                        showMoreActions = false
                        exportRequested = true
                    },
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("Экспорт чата") }
            }
        },
    )

    val background = MaterialTheme.colorScheme.background
    // A private chat draws its header from the screen's top edge with zero insets and lays its own
    // transparent top bar over it; groups and channels keep the Scaffold's default insets and top
    // bar.
    val insets = if (!isGroupLike) WindowInsets(0, 0, 0, 0) else ScaffoldDefaults.contentWindowInsets

    Scaffold(
        topBar = {
            if (isGroupLike) {
                TopAppBar(
                    title = { Text(if (isChannel) "Канал" else "Группа") },
                    navigationIcon = {
                        IconButton(onClick = onBack) { Icon(Icons.Filled.ArrowBack, contentDescription = "Назад") }
                    },
                )
            }
        },
        snackbarHost = { SnackbarHost(snack) },
        containerColor = background,
        contentWindowInsets = insets,
    ) { padding ->
        Box(
            Modifier.fillMaxSize().padding(
                if (!isGroupLike) PaddingValues(bottom = padding.calculateBottomPadding()) else padding,
            ),
        ) {
            val listState = rememberLazyListState()
            LazyColumn(
                Modifier.fillMaxSize(),
                state = listState,
                contentPadding = PaddingValues(bottom = 24.dp),
            ) {
                // Шапка: аватар, название и подпись.
                item {
                    Column(
                        Modifier.fillMaxWidth().padding(top = if (isGroupLike) 8.dp else 56.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Box(Modifier.padding(top = 16.dp)) {
                            Box(
                                Modifier.size(112.dp).clip(CircleShape).clickable {
                                    if (canAdmin && isGroupLike) {
                                        showAvatarActions = true
                                    } else if (!headerAvatarUrl.isNullOrBlank()) {
                                        fullscreenAvatar = headerAvatarUrl
                                        fullscreenAvatarOpen = true
                                    }
                                },
                            ) {
                                Avatar(
                                    avatarUrl = headerAvatarUrl,
                                    name = displayTitle,
                                    size = 112.dp,
                                    modifier = Modifier,
                                )
                            }
                            // While an upload runs, a dimmed circle with a spinner covers the
                            // avatar at the same 112 dp size.
                            if (uploadingAvatar) {
                                Box(
                                    Modifier.size(112.dp).clip(CircleShape).background(Color.Black.copy(alpha = 0.35f)),
                                    contentAlignment = Alignment.Center,
                                ) {
                                    CircularProgressIndicator(
                                        modifier = Modifier.size(28.dp), strokeWidth = 2.5.dp, color = Color.White,
                                    )
                                }
                            }
                        }
                        Text(
                            displayTitle, fontSize = 25.sp, fontWeight = FontWeight.Bold,
                            color = MaterialTheme.colorScheme.onSurface,
                            modifier = Modifier.padding(top = 18.dp, start = 32.dp, end = 32.dp),
                            textAlign = TextAlign.Center,
                        )
                        // The first matching case wins: channels show subscribers, groups show
                        // members, a peer counts as online only when both the user record and the
                        // privacy preview say so, and otherwise the formatted last-seen text or a
                        // generic fallback is shown.
                        Text(
                            when {
                                isChannel -> "$memberCount подписчиков"
                                isGroup -> "$memberCount участников"
                                // The peer's presence, kept live by the view model.
                                peer?.isOnline == true && peerPreview?.isOnline == true -> "в сети"
                                else -> groupInfoScreenFormatLastSeen(peer?.lastSeen) ?: "был(а) недавно"
                            },
                            fontSize = 15.sp, color = Color(0xFFA8A8B4),
                            modifier = Modifier.padding(top = 4.dp, start = 24.dp, end = 24.dp),
                            textAlign = TextAlign.Center,
                        )
                    }
                }

                // Канал: описание, выход, пригласительная ссылка и адрес — стеклянная панель.
                if (isChannel) {
                    item {
                        Spacer(Modifier.height(14.dp))
                        GlassPanel(Modifier.fillMaxWidth().padding(horizontal = 12.dp), radius = 18.dp) {
                            // The panel gets the state holders themselves, so it can edit the
                            // description and slug, open the leave and rotate dialogs, and read
                            // the current chat.
                            GroupInfoGlassPanelContent(
                                canAdmin, channelAbout, isOwner, channelDescriptionState, vm, chatId, showLeaveConfirmState,
                                chatState, ctx, scope, snack, channelSlugState, showRotateInviteConfirmState,
                            )
                        }
                    }
                }

                // Личный чат: написать, позвонить, уведомления, подарки.
                if (!isGroupLike && peer != null) {
                    item {
                        Row(
                            Modifier.fillMaxWidth().padding(top = 14.dp),
                            horizontalArrangement = Arrangement.Center,
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // Each call button stores the call kind before launching the
                            // permission request, because the result callback has no other way to
                            // know which kind was asked for.
                            IconButton(onClick = onOpenChat) { Icon(Icons.Filled.Email, contentDescription = "Написать") }
                            IconButton(onClick = {
                                pendingCallVideo = false
                                callPermissions.launch(arrayOf(Manifest.permission.RECORD_AUDIO))
                            }) { Icon(Icons.Filled.Call, contentDescription = "Аудиозвонок") }
                            IconButton(onClick = {
                                pendingCallVideo = true
                                callPermissions.launch(arrayOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA))
                            }) { Icon(Icons.Filled.PlayArrow, contentDescription = "Видеозвонок") }
                            IconButton(onClick = { showMuteSheet = true }) {
                                Icon(Icons.Filled.Notifications, contentDescription = if (muted) "Уведомления выключены" else "Уведомления")
                            }
                        }
                    }
                    // The peer's profile: @username, contacts, bio and status as their privacy
                    // allows, their gallery, showcase and profile song.
                    item {
                        Spacer(Modifier.height(14.dp))
                        // The copy action is null when the peer has no username or a blank one.
                        ProfilePeerDetailsPlate(
                            username = peer.username, phone = peerPreview?.phone, email = peerPreview?.email,
                            bio = peer.bio, statusText = peer.statusText, statusEmojiUrl = peer.statusEmojiUrl,
                            onUsernameCopy = peer.username?.takeIf { it.isNotBlank() }?.let { CopyUsernameAction(ctx, it, scope, snack) },
                            profileTheme = peer.profileTheme,
                            modifier = Modifier.padding(horizontal = 12.dp),
                        )
                        Spacer(Modifier.height(10.dp))
                        ProfileGalleryPreview(
                            userId = peer.id,
                            onOpenAll = GalleryOpenAction(onOpenGallery, peer.id, displayTitle),
                            onOpenPhoto = GalleryPhotoSelectAction(peer.id, onOpenGallery, displayTitle),
                            modifier = Modifier.padding(horizontal = 12.dp),
                        )
                        Spacer(Modifier.height(10.dp))
                        ProfileShowcaseSection(peer.id, profileTheme = peer.profileTheme)
                        // These holders are keyed on peer.id, so a different peer starts from
                        // empty state, and the loader effect fills them. The music bar appears
                        // only after a stream URL has loaded.
                        val peerMusic = remember(peer.id) { mutableStateOf<ProfileMusicDto?>(null) }
                        val peerMusicLoaded = remember(peer.id) { mutableStateOf(false) }
                        val peerGallery = remember(peer.id) { mutableStateOf<ProfileGalleryDto?>(null) }
                        val peerPhotoCount = remember(peer.id) { mutableIntStateOf(0) }
                        LaunchedEffect(peer.id) { loadPeerProfileData(this, peer.id, vm.api, peerMusic, peerMusicLoaded, peerGallery, peerPhotoCount) }
                        if (peerMusic.value?.streamUrl != null) ProfileMusicBar(peer.id, modifier = Modifier.padding(horizontal = 12.dp))
                    }
                    item {
                        Spacer(Modifier.height(14.dp))
                        RowCard {
                            SingleCard {
                                // Sending a gift and opening the gift gallery only raise flags;
                                // the sheets at the top of the screen do the work.
                                RowItem(Icons.Filled.Favorite, "Отправить подарок", tint = Color(0xFF8B5BE8)) { showGiftSend = true }
                                Divider()
                                RowItem(Icons.Filled.Favorite, "Галерея подарков") { showGiftsGallery = true }
                            }
                        }
                    }
                }

                // Название и описание — только для админов группы/канала.
                if (isGroupLike && canAdmin) {
                    item {
                        Spacer(Modifier.height(14.dp)); SecLabel(if (isChannel) "Канал" else "Группа"); Spacer(Modifier.height(6.dp))
                        RowCard { SingleCard {
                            // Only admins see this block, but the field is edited locally and sent
                            // only on Save.
                            OutlinedTextField(newTitle, { newTitle = it }, label = { Text("Название") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                            Spacer(Modifier.height(8.dp))
                            // The title is trimmed before it is sent, and Save is disabled for an
                            // empty or blank field. Example: "  Team  " is sent as "Team".
                            Button(onClick = { vm.rename(chatId, newTitle.trim()) }, enabled = newTitle.isNotBlank(), modifier = Modifier.fillMaxWidth()) { Text("Сохранить") }
                        } }
                    }
                }

                // Участники группы / подписчики канала.
                if (isGroupLike) {
                    // The header shows the same adjusted memberCount as the subtitle, not the size
                    // of the loaded list.
                    item { Spacer(Modifier.height(14.dp)); SecLabel(if (isChannel) "Подписчики: $memberCount" else "Участники: $memberCount"); Spacer(Modifier.height(6.dp)) }
                    item {
                        RowCard {
                            SingleCard {
                                // Only admins get the add row; a divider follows it only when
                                // member rows come after it.
                                if (canAdmin) {
                                    RowItem(Icons.Filled.Add, if (isChannel) "Добавить подписчиков" else "Добавить участников", accent = true) { showAddMembers = true }
                                    if (members.isNotEmpty()) Divider()
                                }
                                // Dividers go only between rows. The menu opens only for admins,
                                // and never for myself or the owner.
                                members.forEachIndexed { index, m ->
                                    GroupMemberRow(chatName = displayTitle, member = m, onClick = { if (canAdmin && m.id != me && m.role != "owner") memberMenuFor = m })
                                    if (index < members.lastIndex) Divider()
                                }
                            }
                        }
                    }
                }

                item {
                    Spacer(Modifier.height(14.dp)); SecLabel("Настройки чата"); Spacer(Modifier.height(6.dp))
                    RowCard { SingleCard {
                        // The label follows the collected pinned flag, and the view model flips
                        // it.
                        RowItem(Icons.Filled.Star, if (pinned) "Открепить чат" else "Закрепить чат") { vm.togglePin(chatId) }
                        Divider()
                        // The mute row is only shown for groups and channels; a private chat has
                        // the bell button in its action row.
                        if (isGroupLike) {
                            RowItem(Icons.Filled.Notifications, if (muted) "Уведомления выключены" else "Уведомления") { showMuteSheet = true }
                            Divider()
                        }
                        RowItem(Icons.Filled.Face, "Обои чата") { showWallpaperSheet = true }
                        Divider()
                        RowItem(Icons.Filled.Share, "Экспорт чата") { exportRequested = true }
                        Divider()
                        RowItem(Icons.Filled.Delete, "Очистить историю") { showClearConfirm = true }
                        // The row only opens the confirm dialog; the rotation itself runs from
                        // that dialog.
                        if (isGroup && canAdmin) {
                            Divider()
                            // Rotating a group's invite link is offered only to its admins; a
                            // channel's panel holds its own.
                            RowItem(Icons.Filled.Refresh, "Пересоздать ссылку", onClick = GroupInfoShowRotateConfirmAction(showRotateInviteConfirmState))
                        }
                        // A group's invite link, once made: copy and share it.
                        val groupInvite = chat?.inviteLink
                        // Nothing is shown for channels or for a group with a blank or missing
                        // link; the copy row shows the link itself as its label.
                        if (isGroup && !groupInvite.isNullOrBlank()) {
                            Divider()
                            RowItem(Icons.Filled.Share, groupInvite, onClick = CopyInviteLinkAction(ctx, groupInvite, scope, snack))
                            Divider()
                            RowItem(Icons.Filled.Share, "Поделиться", onClick = GroupInfoShareInviteAction(ctx, groupInvite))
                        }
                        if (!isGroupLike && peer != null) {
                            Divider()
                            RowItem(Icons.Filled.Lock, "Секретный чат") { vm.startSecretChat(peer.id) { id, name -> onOpenSecretChat(id, name) } }
                        }
                    } }
                }

                // Общие медиа по вкладкам: фото и видео открываются поверх экрана, файлы, ссылки
                // и голосовые — во внешнем приложении; «Все медиа» — галерея собеседника.
                item {
                    Spacer(Modifier.height(14.dp)); SecLabel("Медиа"); Spacer(Modifier.height(6.dp))
                    RowCard { SingleCard {
                        // The gallery route takes a user's id, so only a private chat's peer has one.
                        if (peer != null) RowItem(Icons.Filled.PlayArrow, "Все медиа") { onOpenGallery(peer.id, displayTitle) }
                        // While loading, a spinner replaces the tabs; when loading has finished
                        // with no media, only the "Все медиа" row (for a private chat) remains.
                        if (sharedMediaLoading) {
                            Box(Modifier.fillMaxWidth().padding(12.dp), contentAlignment = Alignment.Center) {
                                CircularProgressIndicator(modifier = Modifier.size(24.dp), strokeWidth = 2.dp)
                            }
                        } else if (sharedMedia.isNotEmpty()) {
                            if (peer != null) Divider()
                            // Messages are grouped by tab once per composition; every tab is
                            // listed, and a tab with no messages shows a count of zero.
                            val byTab = sharedMedia.groupBy(::sharedMediaTabOf)
                            Row(
                                Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 16.dp, vertical = 10.dp),
                                horizontalArrangement = Arrangement.spacedBy(16.dp),
                            ) {
                                SharedMediaTab.entries.forEachIndexed { i, tab ->
                                    Box(Modifier.clickable(onClick = SharedMediaTabClick(i, mediaTab))) {
                                        SharedMediaTabLabel(tab, byTab[tab].orEmpty().size, i, mediaTab)
                                    }
                                }
                            }
                            // The remembered index defaults to 0, the first tab.
                            val tab = SharedMediaTab.entries[mediaTab.intValue]
                            val shown = byTab[tab].orEmpty()
                            // Photos and videos appear as a scrolling row of tiles; every other
                            // tab appears as a list of text rows.
                            if (tab == SharedMediaTab.Photos || tab == SharedMediaTab.Videos) Row(
                                Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(8.dp),
                                horizontalArrangement = Arrangement.spacedBy(6.dp),
                            ) {
                                // At most 12 items are scanned, and items without mediaUrl are
                                // skipped, so fewer than 12 tiles can appear.
                                shown.take(12).forEach { m ->
                                    val url = MediaUrlResolver(m) ?: return@forEach
                                    val isVideo = tab == SharedMediaTab.Videos
                                    // A photo tile shows the photo, a video tile its thumbnail and a
                                    // play icon. A tap opens the matching full-screen viewer.
                                    Box(
                                        Modifier.size(72.dp).clip(RoundedCornerShape(8.dp)).background(MaterialTheme.colorScheme.surfaceVariant).clickable {
                                            if (isVideo) fullscreenVideo = url else fullscreenImage = url
                                        },
                                        contentAlignment = Alignment.Center,
                                    ) {
                                        // A video tile loads its resolved thumbnail, while the tap
                                        // still opens the video's own URL.
                                        AsyncImage(
                                            model = if (isVideo) resolveMediaUrl(m.thumbUrl) else url,
                                            contentDescription = null,
                                            contentScale = ContentScale.Crop,
                                            modifier = Modifier.fillMaxSize(),
                                        )
                                        if (isVideo) Icon(Icons.Filled.PlayArrow, contentDescription = null)
                                    }
                                }
                            } else shown.take(12).forEach { m ->
                                // A link opens the first address in the text; a file or voice message its resolved address.
                                val target = if (tab == SharedMediaTab.Links) Regex("https?://\\S+").find(m.body)?.value else MediaUrlResolver(m)
                                Text(
                                    m.body.ifBlank { if (tab == SharedMediaTab.Voice) "Голосовое сообщение" else "Файл" },
                                    maxLines = 1,
                                    modifier = Modifier.fillMaxWidth().clickable(enabled = target != null) {
                                        // The target is opened by whatever app handles an
                                        // ACTION_VIEW of the parsed address.
                                        target?.let { ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(it))) }
                                    }.padding(horizontal = 16.dp, vertical = 10.dp),
                                )
                            }
                        }
                    } }
                }

                // A channel's subscriber leaves through the channel panel.
                if (isGroupLike) {
                    // The owner sees a delete row; a group member who is not the owner sees a
                    // leave row; a channel subscriber sees neither here.
                    if (isOwner || !isChannel) item {
                        Spacer(Modifier.height(14.dp))
                        RowCard { SingleCard {
                            if (isOwner) {
                                RowItem(Icons.Filled.Delete, if (isChannel) "Удалить канал" else "Удалить группу", tint = MaterialTheme.colorScheme.error) { showDeleteConfirm = true }
                            } else {
                                RowItem(Icons.Filled.ExitToApp, if (isChannel) "Отписаться" else "Покинуть группу", tint = MaterialTheme.colorScheme.error) { showLeaveConfirm = true }
                            }
                        } }
                    }
                } else if (peer != null) {
                    item {
                        Spacer(Modifier.height(14.dp))
                        RowCard { SingleCard {
                            // The label follows the collected peerBlocked flag, and the view model
                            // flips it for this peer.
                            RowItem(Icons.Filled.Lock, if (peerBlocked) "Разблокировать" else "Заблокировать", tint = MaterialTheme.colorScheme.error) { vm.toggleBlock(peer.id) }
                        } }
                    }
                }
            }
            if (!isGroupLike) {
                // The transparent bar is drawn last, so it lies over the top of the list, and its
                // white icon stays visible over the header.
                TopAppBar(
                    title = {},
                    modifier = Modifier.align(Alignment.TopCenter).statusBarsPadding().fillMaxWidth(),
                    navigationIcon = {
                        IconButton(onClick = onBack) { Icon(Icons.Filled.ArrowBack, contentDescription = "Назад") }
                    },
                    colors = TopAppBarDefaults.topAppBarColors(
                        containerColor = Color.Transparent,
                        navigationIconContentColor = Color.White,
                        titleContentColor = Color.White,
                        actionIconContentColor = Color.White,
                    ),
                )
            }
        }
    }

    // Меню участника: роль и удаление.
    memberMenuFor?.let { member ->
        val memberRole = member.role
        AlertDialog(
            onDismissRequest = { memberMenuFor = null },
            confirmButton = {},
            dismissButton = { TextButton(onClick = { memberMenuFor = null }) { Text("Отмена") } },
            title = { Text(member.displayName) },
            text = {
                Column {
                    // Only the owner can change roles: a plain member can be promoted, and an
                    // admin can be demoted. Removal is offered to whoever could open the menu.
                    if (isOwner && memberRole == "member") {
                        TextButton(
                            onClick = {
                                vm.setRole(chatId, member.id, "admin")
                                memberMenuFor = null
                            },
                            modifier = Modifier.fillMaxWidth(),
                        ) { Text("Назначить администратором") }
                    }
                    if (isOwner && memberRole == "admin") {
                        TextButton(
                            onClick = {
                                vm.setRole(chatId, member.id, "member")
                                memberMenuFor = null
                            },
                            modifier = Modifier.fillMaxWidth(),
                        ) { Text("Снять администратора") }
                    }
                    TextButton(
                        onClick = {
                            vm.kick(chatId, member.id)
                            memberMenuFor = null
                        },
                        modifier = Modifier.fillMaxWidth(),
                        colors = ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.error),
                    ) { Text(if (isChannel) "Удалить из канала" else "Удалить из группы") }
                }
            },
        )
    }

    if (showAddMembers) {
        // The ids of current members are passed along, so searches can exclude people already in
        // the chat. The dialog closes as soon as the add request is made.
        AddMembersDialog(
            isChannel,
            searchResults,
            searching,
            members.map { it.id }.toSet(),
            { q, exclude -> vm.searchUsers(q, exclude) },
            { ids ->
                vm.addMembers(chatId, ids)
                showAddMembers = false
            },
            { showAddMembers = false },
        )
    }

    // Пересоздать ссылку-приглашение.
    if (showRotateInviteConfirm) {
        // Confirming hands the view model and the flag holder to a helper action, which starts the
        // rotation and closes this dialog.
        AlertDialog(
            onDismissRequest = { showRotateInviteConfirm = false },
            confirmButton = {
                // The view model reloads the chat, so the new link shows without the result.
                TextButton(onClick = RotateInviteConfirmed(vm, chatId, showRotateInviteConfirmState)) { Text("Перегенерировать") }
            },
            dismissButton = { TextButton(onClick = { showRotateInviteConfirm = false }) { Text("Отмена") } },
            title = { Text("Пересоздать ссылку?") },
            text = { Text("Предыдущая ссылка-приглашение перестанет работать.") },
        )
    }

    // onLeft is given to vm.leave, which invokes it when leaving succeeds.
    if (showLeaveConfirm) AlertDialog(
        onDismissRequest = { showLeaveConfirm = false },
        confirmButton = {
            TextButton(onClick = {
                showLeaveConfirm = false
                vm.leave(chatId, onLeft)
            }) { Text(if (isChannel) "Отписаться" else "Выйти") }
        },
        dismissButton = { TextButton(onClick = { showLeaveConfirm = false }) { Text("Отмена") } },
        title = { Text(if (isChannel) "Отписаться от канала?" else "Выйти из группы?") },
        text = { Text(if (isChannel) "Вы больше не будете получать сообщения этого канала." else "Вы перестанете получать сообщения в этой группе.") },
    )

    // Deletion goes through vm.deleteGroup with the same onLeft callback as leaving.
    if (showDeleteConfirm) AlertDialog(
        onDismissRequest = { showDeleteConfirm = false },
        confirmButton = {
            TextButton(onClick = {
                showDeleteConfirm = false
                vm.deleteGroup(chatId, onLeft)
            }) { Text("Удалить") }
        },
        dismissButton = { TextButton(onClick = { showDeleteConfirm = false }) { Text("Отмена") } },
        title = { Text(if (isChannel) "Удалить канал?" else "Удалить группу?") },
        text = { Text(if (isChannel) "Канал будет удалён для всех подписчиков." else "Группа будет удалена для всех участников.") },
    )

    // Обои чата: готовые цвета, своё изображение или сброс.
    val wallpaperColors = listOf(
        0xFF1B2836.toInt(),
        0xFF0D3B2E.toInt(),
        0xFF1A237E.toInt(),
        0xFF4A148C.toInt(),
        0xFF263238.toInt(),
    )
    // A cancelled picker is ignored; a picked image is handled in a coroutine, so the file copy
    // does not run in the picker callback.
    val pickWallpaperImage = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        // Copies the image into app storage, sets it as the chat wallpaper and closes the sheet.
        scope.launch { saveWallpaperImage(ctx, chatId, uri, vm, snack, showWallpaperSheetState) }
    }
    // A colour swatch sets a colour wallpaper and closes the sheet; picking an image leaves the
    // sheet open until the image has been saved; reset clears the wallpaper and closes the sheet.
    if (showWallpaperSheet) AlertDialog(
        onDismissRequest = { showWallpaperSheet = false },
        confirmButton = {},
        dismissButton = { TextButton(onClick = { showWallpaperSheet = false }) { Text("Отмена") } },
        title = { Text("Обои чата") },
        text = {
            Column {
                Text("Цвет", fontSize = 14.sp, fontWeight = FontWeight.Medium)
                Spacer(Modifier.height(8.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    for (color in wallpaperColors) {
                        Box(
                            Modifier.size(36.dp).clip(RoundedCornerShape(8.dp)).background(Color(color)).clickable {
                                // The colour is passed as the ARGB int from the list, with 1 as
                                // the wallpaper type argument.
                                vm.setChatWallpaper(chatId, 1, color)
                                showWallpaperSheet = false
                            },
                        )
                    }
                }
                Spacer(Modifier.height(12.dp))
                TextButton(onClick = { pickWallpaperImage.launch("image/*") }) { Text("Выбрать изображение") }
                TextButton(onClick = {
                    vm.clearChatWallpaper(chatId)
                    showWallpaperSheet = false
                }) { Text("Сбросить обои") }
            }
        },
    )

    if (exportRequested) {
        // The effect is keyed on the flag, and the finally block clears it, which also removes the
        // effect from the composition.
        LaunchedEffect(exportRequested) {
            try {
                // A null export becomes an exception with a readable message, so it reaches the
                // same snackbar as any other failure.
                val text = vm.exportChatText(chatId) ?: error("Не удалось экспортировать")
                val dir = File(ctx.cacheDir, "exports").apply { mkdirs() }
                // The name joins the chat id and the current time in milliseconds, so repeated
                // exports of one chat never overwrite each other.
                val file = File(dir, "chat_${chatId}_${System.currentTimeMillis()}.txt")
                file.writeText(text, Charsets.UTF_8)
                // The authority must match the FileProvider declared for the app, or getUriForFile
                // throws and the error goes to the snackbar.
                val uri = FileProvider.getUriForFile(ctx, "${ctx.packageName}.fileprovider", file)
                val share = Intent(Intent.ACTION_SEND).apply {
                    type = "text/plain"
                    putExtra(Intent.EXTRA_STREAM, uri)
                    // The read grant lets the receiving app open the content URI without its own
                    // access to the cache folder.
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
                ctx.startActivity(share)
            } catch (e: Throwable) {
                // Any failure, from the server call to the file write or the share start, ends
                // here; a failure without a message shows a generic text.
                snack.showSnackbar(e.message ?: "Ошибка экспорта")
            } finally {
                exportRequested = false
            }
        }
    }

    // Очистить историю (у себя).
    if (showClearConfirm) AlertDialog(
        onDismissRequest = { showClearConfirm = false },
        confirmButton = {
            TextButton(onClick = {
                vm.clearHistory(chatId)
                showClearConfirm = false
            }) { Text("Очистить") }
        },
        dismissButton = { TextButton(onClick = { showClearConfirm = false }) { Text("Отмена") } },
        title = { Text("Очистить историю чата?") },
        text = { Text("Сообщения исчезнут только у тебя. У собеседника история останется.") },
    )
}

/**
 * Shows a dialog for adding people to a group or channel; the query text and the selected ids live
 * here, while results and the searching flag come from the caller. Each change of the query text
 * runs the caller's search again, with the existing member ids excluded; the content part edits
 * the query and selection and calls onAdd.
 */
@Composable
private fun AddMembersDialog(
    isChannel: Boolean = false,
    searchResults: List<UserDto>,
    searching: Boolean,
    existingIds: Set<Long>,
    onSearch: (String, Set<Long>) -> Unit,
    onAdd: (List<Long>) -> Unit,
    onDismiss: () -> Unit
) {
    // Both values are remembered only while the dialog is composed, so reopening it starts with an
    // empty query and no selection.
    val query = remember { mutableStateOf("") }
    val selected = remember { mutableStateOf<Set<Long>>(emptySet()) }

    // Re-run the search whenever the query text changes
    LaunchedEffect(addMembersDialogQuery(query)) {
        onSearch(addMembersDialogQuery(query), existingIds)
    }

    Dialog(onDismissRequest = onDismiss) {
        Surface(
            shape = RoundedCornerShape(16.dp),
            color = MaterialTheme.colorScheme.surface,
            tonalElevation = 0.dp,
            shadowElevation = 0.dp
        ) {
            AddMembersDialogContent(
                isChannel       = isChannel,
                searching       = searching,
                query           = query,
                searchResults   = searchResults,
                selected        = selected,
                onDismiss       = onDismiss,
                onAdd           = onAdd
            )
        }
    }
}

private fun addMembersDialogQuery(state: MutableState<String>): String = state.value

private fun addMembersDialogSelected(state: MutableState<Set<Long>>): Set<Long> = state.value

// Russian plural ending for a member count (e.g. 1, 2-4, 5+ / 11-14)
internal fun memberCountSuffix(count: Int): String {
    // Checks the last two digits first, so 11 to 14 take the many form even though they end in 1
    // to 4. Examples: 1 and 21 give "", 3 and 42 give "а", 5, 11 and 112 give "ов".
    return when {
        // A negative count keeps its sign under %, so any negative value falls through to "ов".
        count % 100 in 11..14 -> "ов"
        count % 10 == 1 -> ""
        count % 10 in 2..4 -> "а"
        else -> "ов"
    }
}

// Settings plate of the chat info screen: mute, pin, wallpaper, export and clear.
// In compact mode the mute and wallpaper rows are hidden.
@Composable
internal fun ChatInfoSettingsPlate(
    muted: Boolean,
    pinned: Boolean,
    onMuteToggle: (Boolean) -> Unit,
    onMuteClick: () -> Unit,
    onPinToggle: () -> Unit,
    onWallpaper: () -> Unit,
    onExport: () -> Unit,
    onClear: () -> Unit,
    compactForQubi20: Boolean = false,
) {
    // The mute and wallpaper rows are dropped in compact mode; pin, export and clear are always
    // shown.
    TelegramPlate {
        if (!compactForQubi20) {
            // The switch is on while the chat is not muted, and onMuteToggle receives the opposite
            // of the switch value: turning it off passes true, meaning mute. A tap on the row
            // itself calls onMuteClick instead.
            ListItem(
                headlineContent = { Text(if (muted) "Включить уведомления" else "Отключить уведомления") },
                supportingContent = { Text(if (muted) "Чат в беззвучном режиме" else "Обычные уведомления") },
                leadingContent = { Icon(Icons.AutoMirrored.Filled.VolumeUp, null) },
                trailingContent = { Switch(checked = !muted, onCheckedChange = { onMuteToggle(!it) }) },
                colors = ListItemDefaults.colors(containerColor = Color.Transparent),
                modifier = Modifier.clickable { onMuteClick() },
            )
            HorizontalDivider(modifier = Modifier.padding(start = 56.dp))
        }
        // The switch ignores the new value it reports and only calls onPinToggle, so the caller
        // decides the new state; a tap on the row does the same.
        ListItem(
            headlineContent = { Text("Закрепить сверху") },
            leadingContent = { Icon(Icons.Default.PushPin, null) },
            trailingContent = { Switch(checked = pinned, onCheckedChange = { onPinToggle() }) },
            colors = ListItemDefaults.colors(containerColor = Color.Transparent),
            modifier = Modifier.clickable { onPinToggle() },
        )
        HorizontalDivider(modifier = Modifier.padding(start = 56.dp))
        if (!compactForQubi20) {
            ListItem(
                headlineContent = { Text("Обои чата") },
                leadingContent = { Icon(Icons.Default.Wallpaper, null) },
                colors = ListItemDefaults.colors(containerColor = Color.Transparent),
                modifier = Modifier.clickable { onWallpaper() },
            )
            HorizontalDivider(modifier = Modifier.padding(start = 56.dp))
        }
        // Export and clear only forward the tap; the caller owns the work and any confirmation.
        ListItem(
            headlineContent = { Text("Экспорт в TXT") },
            leadingContent = { Icon(Icons.AutoMirrored.Filled.Article, null) },
            colors = ListItemDefaults.colors(containerColor = Color.Transparent),
            modifier = Modifier.clickable { onExport() },
        )
        HorizontalDivider(modifier = Modifier.padding(start = 56.dp))
        ListItem(
            headlineContent = { Text("Очистить чат", color = MaterialTheme.colorScheme.error) },
            leadingContent = { Icon(Icons.Default.CleaningServices, null, tint = MaterialTheme.colorScheme.error) },
            colors = ListItemDefaults.colors(containerColor = Color.Transparent),
            modifier = Modifier.clickable { onClear() },
        )
    }
}

/** The shared-media tab a message belongs to: photos, videos, files, links or voice. */
private fun sharedMediaTabOf(m: com.wellalix.app.data.model.MessageDto): SharedMediaTab = when (m.type) {
    "image", "gif" -> SharedMediaTab.Photos
    "video", "video_note" -> SharedMediaTab.Videos
    "voice" -> SharedMediaTab.Voice
    "text" -> SharedMediaTab.Links
    else -> SharedMediaTab.Files
}
