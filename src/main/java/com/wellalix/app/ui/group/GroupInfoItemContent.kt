/*
 * Draws the header item of an info screen inside a lazy list, choosing one of two layouts by
 * isGroupLike. For a one-to-one peer it first works out a status subtitle, then passes it either
 * to the Qubi20 profile section or to the Telegram-style hero, which is followed by gallery,
 * showcase and gift sections. For a group or channel it draws a centered avatar, an optional
 * upload button, the title and a description line. The class keeps no state of its own: taps only
 * write into MutableState holders or start launchers that the caller owns and reacts to.
 */
package com.wellalix.app.ui.group

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.wellalix.app.call.CallManager
import com.wellalix.app.data.model.UserDto
import com.wellalix.app.ui.components.Avatar
import com.wellalix.app.ui.components.OfficialAccounts
import com.wellalix.app.ui.components.Qubi20PeerProfileSection
import com.wellalix.app.ui.components.TelegramProfileHero
import com.wellalix.app.ui.components.isQubi20Layout
import com.wellalix.app.ui.components.ProfileGiftShowcaseSection
import com.wellalix.app.ui.components.ProfileShowcaseSection
import com.wellalix.app.ui.gallery.ProfileGalleryPreview
import com.wellalix.app.ui.theme.brandAccent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Шапка экрана информации: профиль собеседника или аватар и название группы/канала. */
private class GroupInfoItemContent(
    val isGroupLike: Boolean,
    val peer: UserDto?,
    val displayTitle: String,
    val headerAvatarUrl: String?,
    val onOpenChat: () -> Unit,
    val onOpenGallery: (Long, String) -> Unit,
    val fullscreenAvatar: MutableState<String?>,
    val fullscreenAvatarOpen: MutableState<Boolean>,
    val showGiftSend: MutableState<Boolean>,
    val context: Context,
    val scope: CoroutineScope,
    val snack: SnackbarHostState,
    val showGiftsGallery: MutableState<Boolean>,
    val me: State<Long>,
    val muted: Boolean,
    val callPermissions: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    val callManager: CallManager,
    val chatId: Long,
    val onBack: () -> Unit,
    val pendingCallVideo: androidx.compose.runtime.MutableState<Boolean>,
    val showMuteSheet: MutableState<Boolean>,
    val listState: LazyListState,
    val canAdmin: Boolean,
    val isTopor: Boolean,
    val channelAbout: String?,
    val toporDescription: String,
    val isCyberTopor: Boolean,
    val cyberToporDescription: String,
    val isChannel: Boolean,
    val memberCount: Int,
    val showAvatarActions: MutableState<Boolean>,
    val uploadingAvatar: MutableState<Boolean>,
    val pickGroupAvatar: ManagedActivityResultLauncher<String, Uri?>,
) {
    /**
     * Runs on every recomposition of the list item. Each value it reads comes from constructor
     * properties, so the caller must build a new instance for the header to show new peer or group
     * data.
     */
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        if (!isGroupLike) {
            // The branches are checked in order, so the official-account checks come before
            // isOnline. An official account that is online still shows its handle, not "в сети".
            val subtitle = when {
                // A null peer gives an empty subtitle rather than a last-seen text, so the header
                // can render before the peer has loaded.
                peer == null -> ""
                // The username has one leading "@" removed and is then prefixed again, so "@gpt"
                // and "gpt" both show as "@gpt". A null or blank username falls back to the fixed
                // handle, which gives "@qubi_gpt".
                OfficialAccounts.isQubiGpt(peer) -> "@${peer.username?.removePrefix("@")?.ifBlank { null } ?: "qubi_gpt"}"
                OfficialAccounts.isSupport(peer) -> "@${peer.username?.removePrefix("@")?.ifBlank { null } ?: "qchat_help"}"
                OfficialAccounts.isUpdates(peer) -> "@${peer.username?.removePrefix("@")?.ifBlank { null } ?: "qchat_updates"}"
                OfficialAccounts.isAuth(peer) -> "@${peer.username?.removePrefix("@")?.ifBlank { null } ?: "qchat_auth"}"
                OfficialAccounts.isDev(peer) -> "@${peer.username?.removePrefix("@")?.ifBlank { null } ?: "qchat_dev"}"
                // This is the generic official case, reached only when none of the specific
                // official checks above matched. It shows "@username" when one is set; otherwise
                // it shows statusText, which may be empty.
                OfficialAccounts.isOfficial(peer) ->
                    peer.username?.removePrefix("@")?.ifBlank { null }?.let { "@$it" }
                    ?: peer.statusText.ifBlank { "" }
                // For a non-official peer that is offline, the text comes from
                // formatLastSeen(lastSeen). When that returns null, the generic "был(а) недавно"
                // is used instead.
                peer.isOnline -> "в сети"
                else -> formatLastSeen(peer.lastSeen) ?: "был(а) недавно"
            }
            // The layout is decided by the peer's profileLayout. With a null peer, null is passed
            // through, and whatever isQubi20Layout returns for null picks the branch.
            if (isQubi20Layout(peer?.profileLayout)) {
                Qubi20PeerProfileSection(
                    title = displayTitle,
                    status = subtitle,
                    avatarUrl = headerAvatarUrl,
                    coverUrl = peer?.profileCoverUrl,
                    isOnline = peer?.isOnline == true,
                    nameColor = peer?.nameColor,
                    namePlate = peer?.namePlate,
                    bio = peer?.bio ?: "",
                    username = peer?.username,
                    phone = peer?.phone,
                    email = peer?.email,
                    statusText = peer?.statusText,
                    statusEmojiUrl = peer?.statusEmojiUrl,
                    profileTheme = peer?.profileTheme,
                    profileId = peer?.id ?: 0L,
                    onAvatarClick = {
                        if (headerAvatarUrl != null) {
                            // The image URL is stored before the open flag is set. Without an
                            // avatar URL the click does nothing, so the viewer is never opened
                            // empty.
                            fullscreenAvatar.value = headerAvatarUrl
                            fullscreenAvatarOpen.value = true
                        }
                    },
                    onMessage = onOpenChat,
                    onGift = { showGiftSend.value = true },
                    onViewGallery = { peer?.id?.let { onOpenGallery(it, displayTitle) } },
                    onCopyUsername = peer?.username?.takeIf { it.isNotBlank() }?.let { u ->
                        {
                            // This lambda exists only when the username is non-blank; otherwise
                            // onCopyUsername is null. The copied text is the stored username
                            // prefixed with "@".
                            val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                            clipboard.setPrimaryClip(ClipData.newPlainText("username", "@$u"))
                            // showSnackbar suspends until the snackbar is dismissed, so it runs in
                            // the supplied scope rather than blocking the click handler.
                            scope.launch { snack.showSnackbar("Имя пользователя скопировано") }
                        }
                    },
                )
                // The showcase and gift sections need a user id, so they are skipped entirely
                // while peer is null.
                peer?.id?.let { uid ->
                    ProfileShowcaseSection(profileUserId = uid, profileTheme = peer?.profileTheme)
                    // isOwnProfile compares the peer id with the current user's id read from me.
                    // Because it reads State, the flag updates if that id changes.
                    ProfileGiftShowcaseSection(
                        profileUserId = uid,
                        onOpenCollection = { showGiftsGallery.value = true },
                        isOwnProfile = uid == me.value,
                    )
                }
            } else {
                // The action row is built by telegramHeroActions from the call, mute and
                // navigation dependencies. This branch uses them; the Qubi20 branch does not.
                TelegramProfileHero(
                    name = displayTitle,
                    status = subtitle,
                    avatarUrl = headerAvatarUrl,
                    isOnline = peer?.isOnline == true,
                    onAvatarClick = {
                        if (headerAvatarUrl != null) {
                            fullscreenAvatar.value = headerAvatarUrl
                            // This branch uses the same guard and order as the Qubi20 avatar
                            // click: the URL is set first, then the open flag, and only when a URL
                            // exists.
                            fullscreenAvatarOpen.value = true
                        }
                    },
                    nameColor = peer?.nameColor,
                    namePlate = peer?.namePlate,
                    profileTheme = peer?.profileTheme,
                    system = peer?.let { OfficialAccounts.isSystemOfficialPeer(it) } == true,
                    actions = telegramHeroActions(
                        peer = peer,
                        onOpenChat = onOpenChat,
                        muted = muted,
                        callPermissions = callPermissions,
                        callManager = callManager,
                        chatId = chatId,
                        displayTitle = displayTitle,
                        onBack = onBack,
                        context = context,
                        pendingCallVideo = pendingCallVideo,
                        showMuteSheet = showMuteSheet,
                        scope = scope,
                        listState = listState,
                    ),
                )
                // The gallery preview is wrapped in 10.dp spacers on both sides, and all of it is
                // omitted without a peer id. Both the gallery and any specific page open the same
                // gallery, because the page index is ignored.
                peer?.id?.let { peerId ->
                    Spacer(Modifier.height(10.dp))
                    ProfileGalleryPreview(
                        profileUserId = peerId,
                        onOpenGallery = { onOpenGallery(peerId, displayTitle) },
                        onOpenGalleryPage = { _ -> onOpenGallery(peerId, displayTitle) },
                        modifier = Modifier.padding(horizontal = 12.dp),
                    )
                    Spacer(Modifier.height(10.dp))
                }
                // These are the same showcase and gift sections as in the Qubi20 branch, placed
                // here after the gallery preview.
                peer?.id?.let { uid ->
                    ProfileShowcaseSection(profileUserId = uid, profileTheme = peer?.profileTheme)
                    ProfileGiftShowcaseSection(
                        profileUserId = uid,
                        onOpenCollection = { showGiftsGallery.value = true },
                        isOwnProfile = uid == me.value,
                    )
                }
            }
        } else {
            // Header аватарки и названия
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 24.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Tapping the avatar opens the avatar actions only for an admin or when an avatar
                // exists. A non-admin looking at a group with no photo gets no response.
                Box(
                    modifier = Modifier.clickable(
                        onClick = {
                            if (canAdmin || headerAvatarUrl != null) showAvatarActions.value = true
                        },
                    ),
                    contentAlignment = Alignment.BottomEnd,
                ) {
                    // The premium mark depends on peer being a system official account. For most
                    // groups peer is null, so it stays off.
                    Avatar(
                        name = displayTitle,
                        size = 112.dp,
                        avatarUrl = headerAvatarUrl,
                        isPremium = peer != null && OfficialAccounts.isSystemOfficialPeer(peer),
                    )
                    // The camera badge is an overlay in the bottom-end corner of the avatar Box,
                    // shown only to admins. Its own click opens the same actions even when there
                    // is no avatar.
                    if (canAdmin) {
                        Box(
                            modifier = Modifier
                                .size(36.dp)
                                .clip(CircleShape)
                                .background(brandAccent)
                                .clickable(onClick = { showAvatarActions.value = true }),
                            contentAlignment = Alignment.Center,
                        ) {
                            // While uploadingAvatar is true, the badge shows a small spinner
                            // instead of the camera icon. Because it reads the state value, the
                            // badge switches back once the caller clears the flag.
                            if (uploadingAvatar.value) {
                                CircularProgressIndicator(
                                    modifier = Modifier.size(18.dp),
                                    color = Color.White,
                                    strokeWidth = 2.dp,
                                )
                            } else {
                                Icon(
                                    imageVector = Icons.Default.CameraAlt,
                                    contentDescription = "Сменить фото",
                                    modifier = Modifier.size(18.dp),
                                    tint = Color.White,
                                )
                            }
                        }
                    }
                }
                if (canAdmin) {
                    Spacer(Modifier.height(8.dp))
                    TextButton(onClick = { pickGroupAvatar.launch("image/*") }) {
                        // The button label reflects whether an avatar exists: "Сменить фото" when
                        // headerAvatarUrl is set, otherwise "Загрузить фото".
                        Text(if (headerAvatarUrl != null) "Сменить фото" else "Загрузить фото")
                    }
                }
                Spacer(Modifier.height(14.dp))
                Text(
                    displayTitle,
                    fontSize = 22.sp,
                    fontWeight = FontWeight.Bold,
                )
                // The flags are checked in order, so isTopor wins over isCyberTopor, which wins
                // over isChannel. For both Topor kinds, channelAbout replaces the built-in
                // description when it is non-null.
                Text(
                    text = when {
                        isTopor -> channelAbout ?: toporDescription
                        isCyberTopor -> channelAbout ?: cyberToporDescription
                        // The count is followed by a noun stem plus
                        // memberCountSuffix(memberCount). For example, 5 subscribers gives "5
                        // подписчик" with that suffix appended. Non-channel groups use the same
                        // scheme with "участник".
                        isChannel -> "${memberCount} подписчик${memberCountSuffix(memberCount)}"
                        else -> "${memberCount} участник${memberCountSuffix(memberCount)}"
                    },
                    color = MaterialTheme.colorScheme.secondary,
                    fontSize = 14.sp,
                )
            }

        }
    }
}
