/*
 * Shows one user's profile photo gallery as a three-column grid, with an owner-only area for
 * viewer chips and the denied-user list, and a full-screen viewer dialog for likes and comments.
 * All screen state lives in remembered MutableState holders inside ProfileGalleryScreen, and the
 * top-level helpers take those holders as parameters so they write the same state the screen
 * reads. The gallery loads from QchatApi whenever userId changes and again after an upload or a
 * delete. Privacy edits replace the whole gallery with the server's reply, while likes and new
 * comments patch the open photo and its entry in the grid locally. Comments are fetched for each
 * photo that is opened, and a reply is applied only while that photo is still the selected one.
 */
package com.wellalix.app.ui.gallery

import android.content.Context
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material.icons.filled.Send
import androidx.compose.material3.AssistChip
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import coil.compose.AsyncImage
import com.wellalix.app.data.api.QchatApi
import com.wellalix.app.data.model.CreateGalleryCommentRequest
import com.wellalix.app.data.model.GalleryCommentDto
import com.wellalix.app.data.model.ProfileGalleryDto
import com.wellalix.app.data.model.ProfileGalleryPhotoDto
import com.wellalix.app.data.model.UpdateGalleryPrivacyRequest
import com.wellalix.app.ui.ChatNavArgs
import com.wellalix.app.ui.components.resolveMediaUrl
import dagger.hilt.android.EntryPointAccessors
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Reads the picked image, uploads it as the multipart "file" part and then reloads the gallery,
 * with busy held true for the whole run. Reading and upload failures end up in onFailure and put
 * the throwable's message, which may be null, into error. Failures of the reload itself are
 * handled inside reloadGallery.
 */
suspend fun pickImage(
    busy: MutableState<Boolean>,
    context: Context,
    uri: Uri,
    api: QchatApi,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    userId: Long,
    gallery: MutableState<ProfileGalleryDto?>
) {
    busy.value = true
    runCatching {
        // openInputStream can return null for a Uri it cannot open, and the elvis throw sends that
        // case into onFailure. readBytes loads the whole file into memory before the upload
        // starts.
        val bytes = context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
            ?: throw IllegalStateException("Не удалось прочитать файл")
        // When the resolver reports no type, the body is sent as image/jpeg. The filename stays
        // gallery.jpg whatever the real type is.
        val mime = context.contentResolver.getType(uri) ?: "image/jpeg"
        val part = MultipartBody.Part.createFormData(
            name = "file",
            filename = "gallery.jpg",
            body = bytes.toRequestBody(mime.toMediaTypeOrNull())
        )
        api.uploadGalleryPhoto(part)
        // Runs only after the upload call returned normally, so the reloaded gallery already
        // contains the new photo.
        reloadGallery(loading, error, api, userId, gallery)
    }.onFailure {
        error.value = it.message
    }
    // runCatching catches the exception, so this line runs after either outcome and the busy flag
    // does not stay stuck at true.
    busy.value = false
}

/** Writes the photo the viewer dialog shows; null closes it. */
internal fun setSelectedPhoto(selected: MutableState<ProfileGalleryPhotoDto?>, photo: ProfileGalleryPhotoDto?) {
    selected.value = photo
}

/** Reads the gallery state the like action updates. */
internal fun galleryValue(gallery: MutableState<ProfileGalleryDto?>): ProfileGalleryDto? = gallery.value

/** Replaces the gallery state with the like action's result. */
internal fun setGalleryValue(gallery: MutableState<ProfileGalleryDto?>, value: ProfileGalleryDto?) {
    gallery.value = value
}

/** Loads [userId]'s gallery again; on failure the old gallery stays and [error] takes the message. */
internal suspend fun reloadGallery(
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    api: QchatApi,
    userId: Long,
    gallery: MutableState<ProfileGalleryDto?>,
) {
    // error is cleared before the call so a message from an earlier failure does not remain next
    // to fresh data.
    loading.value = true
    error.value = null
    // gallery is written only on success, so the last loaded gallery stays on screen when a reload
    // fails.
    runCatching { gallery.value = api.userGallery(userId) }
        .onFailure { error.value = it.message ?: "Ошибка загрузки" }
    loading.value = false
}

/** Reads the picked file into the multipart "file" part the upload endpoint takes. */
internal fun createMediaPart(context: Context, uri: Uri): MultipartBody.Part {
    // Throws IllegalStateException when the stream cannot be opened, which the caller's
    // runCatching turns into an error message.
    val bytes = context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
        ?: throw IllegalStateException("Не удалось прочитать файл")
    // Falls back to image/jpeg when the resolver knows no type, and the part is always named
    // "file" with filename gallery.jpg.
    val mime = context.contentResolver.getType(uri) ?: "image/jpeg"
    return MultipartBody.Part.createFormData("file", "gallery.jpg", bytes.toRequestBody(mime.toMediaTypeOrNull()))
}

/**
 * Builds the gallery screen for userId: it loads the gallery, optionally opens a start photo
 * handed over through ChatNavArgs, uploads picked images, edits the denied list and hosts the
 * photo dialog. Every network call runs in the composition's coroutine scope, so calls still
 * running are cancelled when the screen leaves composition. Network failures either set error or,
 * for privacy edits, likes and comment sends, leave the state unchanged.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ProfileGalleryScreen(userId: Long, title: String, onBack: () -> Unit) {
    val context = LocalContext.current
    // The API is looked up through the Hilt entry point once and kept by remember, so
    // recompositions reuse the same instance.
    val api = remember {
        EntryPointAccessors.fromApplication(context.applicationContext, GalleryApiEntryPoint::class.java).qchatApi()
    }
    val scope = rememberCoroutineScope()
    // Kept both as a holder and as a delegated var, because ProfileGalleryDenyAction is handed the
    // holder itself. The same applies to errorState and denyUsernameState.
    val galleryState = remember { mutableStateOf<ProfileGalleryDto?>(null) }
    var gallery by galleryState
    var loading by remember { mutableStateOf(true) }
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState
    var selected by remember { mutableStateOf<ProfileGalleryPhotoDto?>(null) }
    var comments by remember { mutableStateOf<List<GalleryCommentDto>>(emptyList()) }
    var commentText by remember { mutableStateOf("") }
    val denyUsernameState = remember { mutableStateOf("") }
    var denyUsername by denyUsernameState
    var busy by remember { mutableStateOf(false) }
    // Photo to open right away, handed over once through the navigation args
    val startPhotoId = remember(userId) { ChatNavArgs.takeGalleryStartPhoto(userId) }
    // Keyed on userId, so the flag starts at false again when the screen shows another user. It
    // makes the start photo open at most once, even though the effect below reruns whenever the
    // photo list changes.
    var openedStartPhoto by remember(userId) { mutableStateOf(false) }

    // Same steps as reloadGallery, written against the delegated vars so the result lands in this
    // screen's state.
    suspend fun reload() {
        loading = true
        error = null
        runCatching { gallery = api.userGallery(userId) }
            .onFailure { error = it.message ?: "Ошибка загрузки" }
        loading = false
    }

    // Runs the first load and reruns whenever userId changes. A change of key cancels the earlier
    // run.
    LaunchedEffect(userId) { reload() }
    // Reruns whenever the photo list or the start id changes, which makes it wait for data. For
    // example, on the first run gallery is null and it returns early; after reload fills photos it
    // runs again and finds the photo.
    LaunchedEffect(gallery?.photos, startPhotoId) {
        if (openedStartPhoto || startPhotoId == null) return@LaunchedEffect
        val photo = gallery?.photos?.find { it.id == startPhotoId } ?: return@LaunchedEffect
        // Set before the suspending comments call, so reruns caused by later list changes, such as
        // a like, return at the first check.
        openedStartPhoto = true
        selected = photo
        val loaded = runCatching { api.galleryComments(photo.id) }.getOrDefault(emptyList())
        // The user may have closed the dialog or opened another photo while the comments loaded,
        // and in that case the loaded list is dropped.
        if (selected?.id == photo.id) comments = loaded
    }

    // GetContent passes null when the user backs out of the picker, and then nothing is uploaded.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri ?: return@rememberLauncherForActivityResult
        scope.launch {
            busy = true
            // Only reading and uploading sit inside runCatching. reload runs in onSuccess and
            // handles its own failures.
            runCatching {
                val part = createMediaPart(context, uri)
                api.uploadGalleryPhoto(part)
            }.onSuccess { reload() }
            .onFailure { error = it.message ?: "Ошибка загрузки" }
            // Reset after either outcome, which enables the add button again.
            busy = false
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Галерея $title") },
                navigationIcon = {
                    IconButton(onClick = onBack) { Icon(Icons.Default.ArrowBack, null) }
                },
                actions = {
                    if (gallery?.canManage == true) {
                        // Shown only when the gallery reports canManage, and disabled while an
                        // upload is running so a second upload cannot overlap it.
                        IconButton(
                            onClick = { picker.launch("image/*") },
                            enabled = !busy,
                        ) { Icon(Icons.Default.Add, contentDescription = "Добавить фото") }
                    }
                },
            )
        },
    ) { inner ->
        when {
            // The spinner appears only before any gallery exists. A later reload keeps the old
            // content visible instead.
            loading && gallery == null -> Box(Modifier.fillMaxSize().padding(inner), Alignment.Center) {
                CircularProgressIndicator()
            }
            // The full-screen error appears only when nothing has loaded. Once a gallery exists,
            // the else branch renders and error is not displayed on this screen.
            error != null && gallery == null -> Box(Modifier.fillMaxSize().padding(inner), Alignment.Center) {
                Text(error.orEmpty(), color = MaterialTheme.colorScheme.error)
            }
            else -> {
                // gallery is a delegated var and cannot be smart-cast, so it is copied into data.
                // If it is still null here, the content stays empty.
                val data = gallery ?: return@Scaffold
                LazyColumn(
                    Modifier.fillMaxSize().padding(inner),
                    contentPadding = PaddingValues(bottom = 24.dp),
                ) {
                    // The notice item is added only when noticeShort has visible text.
                    if (!data.noticeShort.isNullOrBlank()) {
                        item {
                            Text(
                                data.noticeShort,
                                modifier = Modifier.fillMaxWidth().padding(16.dp),
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                    }
                    if (data.canManage) {
                        item {
                            Text(
                                "Прошлых просмотров / Новых просмотров",
                                style = MaterialTheme.typography.labelMedium,
                                modifier = Modifier.padding(horizontal = 16.dp),
                            )
                        }
                    }
                    // A missing viewers list renders as an empty row. Each chip's close icon moves
                    // that viewer into the denied list.
                    item {
                        LazyRow(contentPadding = PaddingValues(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            items(data.viewers.orEmpty()) { viewer ->
                                AssistChip(
                                    onClick = {},
                                    label = {
                                        Row(verticalAlignment = Alignment.CenterVertically) {
                                            Text("@${viewer.username}", color = MaterialTheme.colorScheme.onSurface)
                                            Icon(
                                                Icons.Default.Close,
                                                null,
                                                modifier = Modifier
                                                    .size(14.dp)
                                                    .padding(start = 4.dp)
                                                    .clickable {
                                                        scope.launch {
                                                            // distinct keeps the id from appearing twice when
                                                            // the viewer is already denied. On success the
                                                            // server's gallery replaces local state. On failure
                                                            // nothing changes and no error is set.
                                                            runCatching { api.updateGalleryPrivacy(UpdateGalleryPrivacyRequest(deniedUserIds = (data.deniedUserIds + viewer.id).distinct())) }
                                                                .onSuccess { gallery = it }
                                                        }
                                                    },
                                            )
                                        }
                                    },
                                )
                            }
                        }
                    }
                    if (data.canManage) {
                        item {
                            // Pressing Done builds ProfileGalleryDenyAction from the current
                            // holders and data and invokes it at once, so whatever it writes goes
                            // into this screen's state.
                            OutlinedTextField(
                                value = denyUsername,
                                onValueChange = { denyUsername = it },
                                modifier = Modifier.padding(16.dp).fillMaxWidth(),
                                label = { Text("Запретить пользователя") },
                                leadingIcon = { Icon(Icons.Default.Lock, null) },
                                singleLine = true,
                                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                                keyboardActions = KeyboardActions(onDone = {
                                    ProfileGalleryDenyAction(scope, denyUsernameState, api, data, galleryState, errorState)()
                                }),
                            )
                        }
                        // Each row's close button sends the denied ids without this user and takes
                        // the server's gallery as the new state.
                        items(data.deniedUsers) { user ->
                            Row(
                                Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Text("@${user.username}", modifier = Modifier.weight(1f))
                                IconButton(onClick = {
                                    scope.launch {
                                        // Built from data as captured at the last composition. For
                                        // example, denied ids [3, 7] minus 7 sends [3].
                                        runCatching { api.updateGalleryPrivacy(UpdateGalleryPrivacyRequest(deniedUserIds = data.deniedUserIds - user.id)) }
                                            .onSuccess { gallery = it }
                                    }
                                }) { Icon(Icons.Default.Close, null) }
                            }
                        }
                    }
                    item {
                        Spacer(Modifier.height(8.dp))
                    }
                    // A null photo list and an empty one both show the placeholder.
                    if (data.photos.isNullOrEmpty()) {
                        item {
                            Box(Modifier.fillMaxWidth().padding(40.dp), Alignment.Center) {
                                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                                    Icon(Icons.Default.PhotoLibrary, null, modifier = Modifier.size(48.dp))
                                    Spacer(Modifier.height(8.dp))
                                    Text("В галерее нет ни одного фото", style = MaterialTheme.typography.titleMedium)
                                }
                            }
                        }
                    } else {
                        // Splits the photos into rows of three. For example, 7 photos give rows of
                        // 3, 3 and 1.
                        items(data.photos.chunked(3)) { row ->
                            Row(
                                Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 8.dp),
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                            ) {
                                row.forEach { photo ->
                                    AsyncImage(
                                        model = resolveMediaUrl(photo.mediaUrl),
                                        contentDescription = null,
                                        contentScale = ContentScale.Crop,
                                        modifier = Modifier
                                            .weight(1f)
                                            .height(120.dp)
                                            .clip(RoundedCornerShape(8.dp))
                                            .clickable {
                                                // comments is cleared before the load so the
                                                // previous photo's comments do not show while the
                                                // new ones arrive.
                                                selected = photo
                                                comments = emptyList()
                                                scope.launch {
                                                    // A failed load shows an empty comment list rather
                                                    // than an error.
                                                    val loaded = runCatching { api.galleryComments(photo.id) }.getOrDefault(emptyList())
                                                    if (selected?.id == photo.id) comments = loaded
                                                }
                                            },
                                    )
                                }
                                // Pads a short last row with weighted spacers. A row with 1 photo
                                // gets 2 spacers, so every image keeps one third of the width.
                                repeat(3 - row.size) { Spacer(Modifier.weight(1f)) }
                            }
                        }
                    }
                }
            }
        }
    }

    // The dialog exists exactly while selected is non-null. Dismissing it, the back icon and a
    // successful delete all set it to null.
    selected?.let { photo ->
        Dialog(
            onDismissRequest = { selected = null },
            properties = DialogProperties(usePlatformDefaultWidth = false),
        ) {
            Column(
                Modifier
                    .fillMaxSize()
                    .background(Color.Black.copy(alpha = 0.94f))
                    .padding(12.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    IconButton(onClick = { selected = null }) {
                        Icon(Icons.Default.ArrowBack, null, tint = Color.White)
                    }
                    Text("Фото", color = Color.White, fontWeight = FontWeight.SemiBold, fontSize = 18.sp)
                    Spacer(Modifier.weight(1f))
                    // The delete button is shown only when the loaded gallery reports canManage.
                    if (gallery?.canManage == true) {
                        IconButton(onClick = {
                            scope.launch {
                                runCatching {
                                    api.deleteGalleryPhoto(photo.id)
                                }.onSuccess {
                                    // The dialog closes and the gallery reloads only after the
                                    // delete call succeeded.
                                    selected = null
                                    reload()
                                }.onFailure { error = it.message ?: "Ошибка удаления" }
                            }
                        }) { Icon(Icons.Default.Delete, null, tint = Color.White) }
                    }
                }
                // weight(1f) gives the image all the height left between the header row and the
                // like row, comment list and input row below it.
                AsyncImage(
                    model = resolveMediaUrl(photo.mediaUrl),
                    contentDescription = null,
                    modifier = Modifier.fillMaxWidth().weight(1f).clip(RoundedCornerShape(12.dp)),
                    contentScale = ContentScale.Fit,
                )
                Row(Modifier.padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                    IconButton(onClick = {
                        scope.launch {
                            // The server's liked flag and like count are copied into the photo.
                            // The copy replaces both the dialog's photo and the matching grid
                            // entry, so both show the same numbers.
                            runCatching { api.likeGalleryPhoto(photo.id) }.onSuccess { result ->
                                val updated = photo.copy(likedByMe = result.liked, likeCount = result.likeCount)
                                selected = updated
                                gallery = gallery?.let { g ->
                                    g.copy(
                                        photos = g.photos.orEmpty().map {
                                            if (it.id == photo.id) {
                                                updated
                                            } else {
                                                it
                                            }
                                        },
                                    )
                                }
                            }
                        }
                    }) {
                        // photo is the current selected value, so this icon follows a like as soon
                        // as selected is replaced.
                        Icon(
                            if (photo.isLiked) Icons.Default.Favorite else Icons.Default.FavoriteBorder,
                            null,
                            tint = if (photo.isLiked) Color(0xFFEF4444) else Color.White,
                        )
                    }
                    Text(photo.likeCount.toString(), color = Color.White)
                }
                // The comment list has a fixed height of 160dp and scrolls inside it.
                LazyColumn(Modifier.fillMaxWidth().height(160.dp)) {
                    items(comments) { comment ->
                        Column(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
                            // Comments without a user show a dash in place of the name.
                            Text(
                                comment.user?.username ?: "—",
                                color = Color(0xFFA5B4FC),
                                fontWeight = FontWeight.SemiBold,
                                fontSize = 13.sp,
                            )
                            Text(comment.body.orEmpty(), color = Color.White, fontSize = 14.sp)
                            // An attached image is drawn only when mediaUrl has visible text.
                            if (!comment.mediaUrl.isNullOrBlank()) {
                                AsyncImage(
                                    model = resolveMediaUrl(comment.mediaUrl),
                                    contentDescription = null,
                                    modifier = Modifier
                                        .widthIn(max = 180.dp)
                                        .heightIn(max = 180.dp)
                                        .padding(top = 4.dp)
                                        .clip(RoundedCornerShape(8.dp)),
                                    contentScale = ContentScale.Fit,
                                )
                            }
                        }
                    }
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    OutlinedTextField(
                        value = commentText,
                        onValueChange = { commentText = it },
                        modifier = Modifier.weight(1f),
                        placeholder = { Text("Напишите комментарий", color = Color.White.copy(alpha = 0.5f)) },
                        singleLine = true,
                    )
                    // The text is trimmed first, so input made only of spaces sends nothing.
                    IconButton(onClick = {
                        val body = commentText.trim()
                        if (body.isNotEmpty()) {
                            scope.launch {
                                runCatching { api.addGalleryComment(photo.id, CreateGalleryCommentRequest(body = body)) }
                                    .onSuccess { comment ->
                                        comments = comments + comment
                                        // The input is cleared only on success, so a failed send
                                        // keeps the draft.
                                        commentText = ""
                                        // The count is raised by one from the photo's current
                                        // count, not taken from the server.
                                        selected = selected?.let { it.copy(commentCount = it.commentCount + 1) }
                                        // Applies the same plus one to the matching grid entry.
                                        // For example, a count of 4 becomes 5 in both the dialog
                                        // and the grid.
                                        gallery = gallery?.let { g ->
                                            g.copy(
                                                photos = g.photos.orEmpty().map {
                                                    if (it.id == photo.id) it.copy(commentCount = it.commentCount + 1) else it
                                                },
                                            )
                                        }
                                    }
                            }
                        }
                    }) { Icon(Icons.Default.Send, null, tint = Color.White) }
                }
            }
        }
    }
}
