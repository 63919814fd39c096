/*
 * Helpers for a group info screen that read or change Compose MutableState values owned by the
 * caller, so no state lives in this file. The exported avatar helper reads an image Uri through
 * the ContentResolver and hands it to the view model's uploadAvatar as a multipart part, keeping a
 * busy flag and snackbar messages in step. Other helpers format a last-seen time, open a resolved
 * avatar URL fullscreen and start an outgoing call. The call helper first checks runtime
 * permissions and, if any is missing, launches a request and returns without calling the
 * CallManager.
 */
package com.wellalix.app.ui.group

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import androidx.core.content.ContextCompat
import com.wellalix.app.call.CallManager
import com.wellalix.app.call.PeerCallCosmetics
import com.wellalix.app.data.model.UserDto
import com.wellalix.app.ui.components.AlbumMediaItem
import com.wellalix.app.ui.components.resolveMediaUrl
import com.wellalix.app.ui.util.QchatTime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Each private get/set pair below just reads or assigns the value of the MutableState passed in,
 * so a write triggers recomposition of any reader of that same state object.
 */
private fun getNewTitle(state: MutableState<String?>): String? {
    return state.value
}

private fun getShowAddMembers(
    state: MutableState<Boolean>,
): Boolean {
    return state.value
}

private fun setShowAddMembers(
    state: MutableState<Boolean>,
    value: Boolean,
) {
    state.value = value
}

private fun getShowLeaveConfirm(
    state: MutableState<Boolean>,
): Boolean {
    return state.value
}

private fun setShowLeaveConfirm(
    state: MutableState<Boolean>,
    value: Boolean,
) {
    state.value = value
}

private fun getShowRotateInviteConfirm(
    state: MutableState<Boolean>,
): Boolean {
    return state.value
}

private fun setShowRotateInviteConfirm(
    state: MutableState<Boolean>,
    value: Boolean,
) {
    state.value = value
}

private fun getShowDeleteConfirm(
    state: MutableState<Boolean>,
): Boolean {
    return state.value
}

private fun setShowDeleteConfirm(
    state: MutableState<Boolean>,
    value: Boolean,
) {
    state.value = value
}

private fun getShowClearConfirm(
    state: MutableState<Boolean>,
): Boolean {
    return state.value
}

private fun setShowClearConfirm(
    state: MutableState<Boolean>,
    value: Boolean,
) {
    state.value = value
}

private fun getShowWallpaperSheet(
    state: MutableState<Boolean>,
): Boolean {
    return state.value
}

private fun setShowWallpaperSheet(
    state: MutableState<Boolean>,
    value: Boolean,
) {
    state.value = value
}

private fun getChannelSlug(state: MutableState<String?>): String? {
    return state.value
}

private fun getChannelDescription(state: MutableState<String?>): String? {
    return state.value
}

private fun getExportRequested(
    state: MutableState<Boolean>,
): Boolean {
    return state.value
}

private fun setExportRequested(
    state: MutableState<Boolean>,
    value: Boolean,
) {
    state.value = value
}

private fun getFullscreenAvatar(state: MutableState<String?>): String? {
    return state.value
}

private fun getFullscreenAvatarOpen(
    state: MutableState<Boolean>,
): Boolean {
    return state.value
}

private fun setFullscreenAvatarOpen(
    state: MutableState<Boolean>,
    value: Boolean,
) {
    state.value = value
}

private fun getFullscreenImage(state: MutableState<String?>): String? {
    return state.value
}

private fun getFullscreenVideo(state: MutableState<String?>): String? {
    return state.value
}

private fun getFullscreenAlbum(
    state: MutableState<Triple<List<AlbumMediaItem>, Int, Boolean>?>,
): Triple<List<AlbumMediaItem>, Int, Boolean>? {
    return state.value
}

private fun getShowMoreActions(
    state: MutableState<Boolean>,
): Boolean {
    return state.value
}

private fun setShowMoreActions(
    state: MutableState<Boolean>,
    value: Boolean,
) {
    state.value = value
}

private fun getShowAvatarActions(
    state: MutableState<Boolean>,
): Boolean {
    return state.value
}

private fun setShowAvatarActions(
    state: MutableState<Boolean>,
    value: Boolean,
) {
    state.value = value
}

private fun getShowGiftSend(
    state: MutableState<Boolean>,
): Boolean {
    return state.value
}

private fun setShowGiftSend(
    state: MutableState<Boolean>,
    value: Boolean,
) {
    state.value = value
}

private fun getShowGiftsGallery(
    state: MutableState<Boolean>,
): Boolean {
    return state.value
}

private fun setShowGiftsGallery(
    state: MutableState<Boolean>,
    value: Boolean,
) {
    state.value = value
}

private fun getUploadingAvatar(
    state: MutableState<Boolean>,
): Boolean {
    return state.value
}

private fun setUploadingAvatar(
    state: MutableState<Boolean>,
    value: Boolean,
) {
    state.value = value
}

private fun getCropUri(state: MutableState<Uri?>): Uri? {
    return state.value
}

/**
 * Uploads the chosen picture for groupId; avatarBusy is true while the bytes are read and the part
 * is handed to the model, and any thrown exception becomes a snackbar message instead of escaping.
 */
@Suppress("LongParameterList")
internal fun groupInfoScreenUploadGroupAvatarUri(
    context: Context,
    scope: CoroutineScope,
    model: GroupInfoViewModel,
    groupId: Long,
    avatarBusy: MutableState<Boolean>,
    snackbarHostState: SnackbarHostState,
    uri: Uri,
) {
    avatarBusy.value = true
    try {
        val bytes = try {
            // A null stream from openInputStream yields null bytes, which the check below treats
            // the same as an empty file.
            context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
        } catch (e: Exception) {
            // The snackbar is shown in a coroutine because showSnackbar suspends, while this
            // function itself is not suspending.
            scope.launch {
                snackbarHostState.showSnackbar(e.message ?: "Ошибка загрузки")
            }
            avatarBusy.value = false
            return
        }
        // Zero bytes or a null stream stops here before any request body is built, so uploadAvatar
        // is never called for an empty image.
        if (bytes == null || bytes.isEmpty()) {
            avatarBusy.value = false
            scope.launch {
                snackbarHostState.showSnackbar("Не удалось прочитать файл")
            }
            return
        }
        // A Uri whose type the resolver does not know is sent as image/jpeg.
        val mime = context.contentResolver.getType(uri) ?: "image/jpeg"
        // The extension only names the uploaded file: "image/png" gives png, "image/webp" gives
        // webp, and anything else, for example "image/gif", falls through to jpg.
        val ext = when {
            mime.contains("png") -> "png"
            mime.contains("webp") -> "webp"
            else -> "jpg"
        }
        // If the MIME string cannot be parsed, toMediaTypeOrNull gives null and the body is sent
        // without a content type.
        val body = bytes.toRequestBody(mime.toMediaTypeOrNull())
        // The part uses the form field name "file" and a fixed file name such as group_avatar.png.
        model.uploadAvatar(
            groupId,
            MultipartBody.Part.createFormData("file", "group_avatar.$ext", body),
        )
    } catch (e: Exception) {
        scope.launch {
            snackbarHostState.showSnackbar(e.message ?: "Ошибка загрузки")
        }
    } finally {
        // Runs on every exit path, including the early returns above, so the busy flag is cleared
        // once this function returns.
        avatarBusy.value = false
    }
}

private fun getPendingCallVideo(
    state: MutableState<Boolean?>,
): Boolean? {
    return state.value
}

private fun getMemberMenuFor(
    state: MutableState<UserDto?>,
): UserDto? {
    return state.value
}

private fun getShowMuteSheet(
    state: MutableState<Boolean>,
): Boolean {
    return state.value
}

private fun setShowMuteSheet(
    state: MutableState<Boolean>,
    value: Boolean,
) {
    state.value = value
}

internal fun groupInfoScreenFormatLastSeen(iso: String?): String? {
    // Null, empty or whitespace-only input returns null without calling QchatTime, for example "
    // " gives null.
    if (iso.isNullOrBlank()) return null
    return QchatTime.formatLastSeen(iso)
}

private fun groupInfoScreenOpenAvatarFullscreen(
    rawUrl: String,
    avatarFullscreenUrl: MutableState<String?>,
    avatarFullscreenOpen: MutableState<Boolean>,
) {
    // The raw avatar URL is resolved before it is stored, so the fullscreen viewer reads the
    // resolved form rather than rawUrl.
    val resolved = resolveMediaUrl(rawUrl)
    avatarFullscreenUrl.value = resolved
    avatarFullscreenOpen.value = true
}

/**
 * Starts an outgoing audio or video call to peer once the needed permissions are held; with a null
 * peer it does nothing at all.
 */
@Suppress("LongParameterList")
private fun groupInfoScreenStartCall(
    peer: UserDto?,
    permissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    callManager: CallManager,
    threadId: Long,
    labelFallback: String,
    onCallStarted: () -> Unit,
    context: Context,
    pendingVideoCall: MutableState<Boolean?>,
    video: Boolean,
) {
    val p = peer ?: return
    val callPeer = p.id
    // The microphone is always required and the camera only when video is true.
    val need = buildList {
        add(Manifest.permission.RECORD_AUDIO)
        if (video) add(Manifest.permission.CAMERA)
    }
    // One missing permission is enough: with video true, camera granted and microphone denied,
    // denied is true and both permissions are requested again.
    val denied = need.any {
        ContextCompat.checkSelfPermission(context, it) != PackageManager.PERMISSION_GRANTED
    }
    if (denied) {
        // Remember the requested call kind while the permission dialog is shown.
        pendingVideoCall.value = video
        permissionLauncher.launch(need.toTypedArray())
        return
    }
    // A peer without a displayName is labelled with labelFallback.
    val label = p.displayName ?: labelFallback
    // The peer's avatar, frame, name plate and name color go along so the call UI can show them.
    callManager.startOutgoing(
        callPeer,
        threadId,
        label,
        video,
        PeerCallCosmetics(
            p.avatarUrl,
            p.avatarFrame,
            p.namePlate,
            p.nameColor,
        ),
    )
    // Runs only after startOutgoing has been called, never on the permission-request path.
    onCallStarted()
}
