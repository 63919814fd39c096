/*
 * Builds the item sequence of a lazy list for a chat info screen from precomputed flags, values,
 * state holders and callbacks, most of which it passes unchanged to item composables. Invoked with
 * a LazyListScope, it always adds a header item first and then branches on isGroupLike. The
 * non-group branch looks up the other participant among members and shows either peer,
 * shared-media and secret-chat items or a single self item. The group-like branch adds group
 * actions, an optional members section and a closing footer. MutableState fields are shared with
 * the item composables, which may set them; invoke itself only passes them along and writes none
 * of them. Flags are plain vals fixed at construction, so changing a branch needs a new instance,
 * while State holders such as me are read when items use them.
 */
package com.wellalix.app.ui.group

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.wellalix.app.call.CallManager
import com.wellalix.app.data.model.ChatDto
import com.wellalix.app.data.model.MessageDto
import com.wellalix.app.data.model.UserDto
import com.wellalix.app.ui.components.AlbumMediaItem
import kotlinx.coroutines.CoroutineScope

/** Fills the lazy list of the group / channel / private chat info screen. */
internal class GroupInfoLazyListContent(
    private val isGroupLike: Boolean,
    private val canAdmin: Boolean,
    private val isChannel: Boolean,
    private val isTopor: Boolean,
    private val isCyberTopor: Boolean,
    private val members: List<UserDto>,
    private val memberCount: Int,
    private val peer: UserDto?,
    private val displayTitle: String,
    private val headerAvatarUrl: String,
    private val onOpenChat: () -> Unit,
    private val onOpenGallery: (Long, String) -> Unit,
    private val fullscreenAvatar: MutableState<String?>,
    private val fullscreenAvatarOpen: MutableState<Boolean>,
    private val showGiftSend: MutableState<Boolean>,
    private val context: Context,
    private val scope: CoroutineScope,
    private val snack: SnackbarHostState,
    private val showGiftsGallery: MutableState<Boolean>,
    private val me: State<Long>,
    private val muted: Boolean,
    private val callPermissions: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    private val callManager: CallManager,
    private val chatId: Long,
    private val onBack: () -> Unit,
    private val pendingCallVideo: MutableState<Boolean?>,
    private val showMuteSheet: MutableState<Boolean>,
    private val listState: LazyListState,
    private val channelAbout: String,
    private val toporDescription: String,
    private val cyberToporDescription: String,
    private val showAvatarActions: MutableState<Boolean>,
    private val uploadingAvatar: MutableState<Boolean>,
    private val pickGroupAvatar: ManagedActivityResultLauncher<String, Uri?>,
    private val newTitle: MutableState<String>,
    private val vm: GroupInfoViewModel,
    private val isOwner: Boolean,
    private val channelDescription: MutableState<String>,
    private val showLeaveConfirm: MutableState<Boolean>,
    private val chat: State<ChatDto?>,
    private val channelSlug: MutableState<String>,
    private val showRotateInviteConfirm: MutableState<Boolean>,
    private val pinned: State<Boolean>,
    private val showWallpaperSheet: MutableState<Boolean>,
    private val exportRequested: MutableState<Boolean>,
    private val showClearConfirm: MutableState<Boolean>,
    private val showAddMembers: MutableState<Boolean>,
    private val myRole: String?,
    private val memberMenuFor: MutableState<UserDto?>,
    private val showDeleteConfirm: MutableState<Boolean>,
    private val peerBlocked: State<Boolean>,
    private val sharedMedia: State<List<MessageDto>>,
    private val sharedMediaLoading: State<Boolean>,
    private val fullscreenVideo: MutableState<String?>,
    private val fullscreenImage: MutableState<String?>,
    private val fullscreenAlbum: MutableState<Triple<List<AlbumMediaItem>, Int, Boolean>?>,
    private val onOpenSecretChat: (Long, String) -> Unit
) : Function1<LazyListScope, Unit> {
    // Each call declares the whole list again from the constructor values, reading me.value once
    // here to pick the private-chat participant.
    override fun invoke(lazyColumn: LazyListScope) {
        // The header has no explicit key, so it is identified by its position, which is always
        // first.
        lazyColumn.item {
            GroupInfoHeaderItem(
                isGroupLike = isGroupLike,
                peer = peer,
                displayTitle = displayTitle,
                headerAvatarUrl = headerAvatarUrl,
                onOpenChat = onOpenChat,
                onOpenGallery = onOpenGallery,
                fullscreenAvatar = fullscreenAvatar,
                fullscreenAvatarOpen = fullscreenAvatarOpen,
                showGiftSend = showGiftSend,
                context = context,
                scope = scope,
                snack = snack,
                showGiftsGallery = showGiftsGallery,
                me = me,
                muted = muted,
                callPermissions = callPermissions,
                callManager = callManager,
                chatId = chatId,
                onBack = onBack,
                pendingCallVideo = pendingCallVideo,
                showMuteSheet = showMuteSheet,
                listState = listState,
                canAdmin = canAdmin,
                isTopor = isTopor,
                channelAbout = channelAbout,
                toporDescription = toporDescription,
                isCyberTopor = isCyberTopor,
                cyberToporDescription = cyberToporDescription,
                isChannel = isChannel,
                memberCount = memberCount,
                showAvatarActions = showAvatarActions,
                uploadingAvatar = uploadingAvatar,
                pickGroupAvatar = pickGroupAvatar
            )
        }
        // Title editing needs both flags, for example isGroupLike true with canAdmin false adds no
        // item here.
        if (isGroupLike && canAdmin) {
            lazyColumn.item {
                GroupInfoAdminTitleItem(
                    newTitle = newTitle,
                    isChannel = isChannel,
                    vm = vm,
                    chatId = chatId,
                    pickGroupAvatar = pickGroupAvatar,
                    headerAvatarUrl = headerAvatarUrl
                )
            }
        }
        // Tested on its own, not inside the group-like branch, and the item gets canAdmin and
        // isOwner as well as the channel text and slug state.
        if (isChannel) {
            lazyColumn.item {
                GroupInfoChannelItem(
                    canAdmin = canAdmin,
                    channelAbout = channelAbout,
                    isOwner = isOwner,
                    channelDescription = channelDescription,
                    vm = vm,
                    chatId = chatId,
                    showLeaveConfirm = showLeaveConfirm,
                    chat = chat,
                    context = context,
                    scope = scope,
                    snack = snack,
                    channelSlug = channelSlug,
                    showRotateInviteConfirm = showRotateInviteConfirm
                )
            }
        }
        if (!isGroupLike) {
            // Private chat: show the other participant, or only the chat actions when there is none
            val otherMember = members.firstOrNull { it.id != me.value }
            // otherMember is the first member whose id differs from me.value; with member ids [5,
            // 9] and me 5 it is the id-9 member, while an empty list or one holding only id 5
            // gives null and takes the else branch.
            if (otherMember != null) {
                lazyColumn.item {
                    GroupInfoPeerItem(
                        member = otherMember,
                        peer = peer,
                        muted = muted,
                        peerBlocked = peerBlocked,
                        context = context,
                        scope = scope,
                        snack = snack,
                        me = me,
                        showGiftSend = showGiftSend,
                        showGiftsGallery = showGiftsGallery,
                        pinned = pinned,
                        vm = vm,
                        chatId = chatId,
                        showMuteSheet = showMuteSheet,
                        showWallpaperSheet = showWallpaperSheet,
                        exportRequested = exportRequested,
                        showClearConfirm = showClearConfirm
                    )
                }
                // Only this item carries an explicit key, "shared_media", so it keeps its identity
                // when items before it appear or disappear.
                lazyColumn.item(key = "shared_media") {
                    GroupInfoSharedMediaItem(
                        sharedMedia = sharedMedia,
                        sharedMediaLoading = sharedMediaLoading,
                        fullscreenVideo = fullscreenVideo,
                        fullscreenImage = fullscreenImage,
                        fullscreenAlbum = fullscreenAlbum,
                        context = context
                    )
                }
                // Gets the non-null otherMember as its peer, unlike the peer item above, which
                // also receives the nullable peer field.
                lazyColumn.item {
                    GroupInfoSecretChatItem(
                        vm = vm,
                        peer = otherMember,
                        onOpenSecretChat = onOpenSecretChat,
                        peerBlocked = peerBlocked
                    )
                }
            } else {
                // Without another participant, only chat-level actions remain, with no shared
                // media or secret chat item.
                lazyColumn.item {
                    GroupInfoSelfItem(
                        muted = muted,
                        pinned = pinned,
                        vm = vm,
                        chatId = chatId,
                        showMuteSheet = showMuteSheet,
                        showWallpaperSheet = showWallpaperSheet,
                        exportRequested = exportRequested,
                        showClearConfirm = showClearConfirm
                    )
                }
            }
        } else {
            // Every group-like chat gets this actions item, which forwards the same mute, pin,
            // wallpaper, export and clear state as the private-chat items.
            lazyColumn.item {
                GroupInfoGroupActionsItem(
                    muted = muted,
                    pinned = pinned,
                    vm = vm,
                    chatId = chatId,
                    showMuteSheet = showMuteSheet,
                    showWallpaperSheet = showWallpaperSheet,
                    exportRequested = exportRequested,
                    showClearConfirm = showClearConfirm
                )
            }
            // If either isTopor or isCyberTopor is true, the whole members section is skipped: its
            // header, placeholder and rows.
            if (!isTopor && !isCyberTopor) {
                lazyColumn.item {
                    GroupInfoMembersHeaderItem(
                        isChannel = isChannel,
                        memberCount = memberCount,
                        canAdmin = canAdmin,
                        showAddMembers = showAddMembers
                    )
                }
                // Compares the loaded list with the reported count: an empty list with memberCount
                // 12 shows the loading item, an empty list with 0 or less shows the no-members
                // item, and a non-empty list shows neither.
                if (members.isEmpty() && memberCount > 0) {
                    lazyColumn.item {
                        GroupInfoMembersLoadingItem(
                            isChannel = isChannel,
                            memberCount = memberCount
                        )
                    }
                } else if (members.isEmpty() && memberCount <= 0) {
                    lazyColumn.item {
                        GroupInfoNoMembersItem(isChannel = isChannel)
                    }
                }
                // Local alias read by the key and itemContent lambdas below, which both index into
                // it.
                val memberList = members
                // Rows are keyed by member id, and LazyColumn requires unique keys, so members
                // must not hold the same id twice; each row gets the whole list plus its index
                // rather than a single member.
                lazyColumn.items(
                    count = memberList.size,
                    key = { index ->
                        memberList[index].id
                    },
                    contentType = { null },
                    itemContent = { index ->
                        GroupInfoMemberRow(
                            list = memberList,
                            index = index,
                            myRole = myRole,
                            me = me,
                            isChannel = isChannel,
                            canAdmin = canAdmin,
                            isOwner = isOwner,
                            memberMenuFor = memberMenuFor
                        )
                    }
                )
            }
            // Closes every group-like list, even when the members section was skipped, and carries
            // the delete and leave confirmation states alongside isOwner and isChannel.
            lazyColumn.item {
                GroupInfoFooterItem(
                    isOwner = isOwner,
                    showDeleteConfirm = showDeleteConfirm,
                    isChannel = isChannel,
                    showLeaveConfirm = showLeaveConfirm
                )
            }
        }
    }
}
