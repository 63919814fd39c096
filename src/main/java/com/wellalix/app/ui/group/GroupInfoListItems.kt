/*
 * Builds the top of the info screen as a single lazy-list item: an optional blocked-user warning,
 * the username card and details plate, the gift entries, and the chat settings plate. The class is
 * itself a function over LazyListScope, so a caller hands an instance to a lazy list and invoke
 * adds the content. Most taps only set MutableState flags passed in by the caller, such as the
 * gift, mute, wallpaper, export and clear-history flags. Pinning and immediate muting go straight
 * to the view model, and the username tap copies to the clipboard.
 */
package com.wellalix.app.ui.group

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CardGiftcard
import androidx.compose.material.icons.filled.Redeem
import androidx.compose.material.icons.outlined.Block
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.wellalix.app.data.model.UserDto
import com.wellalix.app.ui.components.OfficialAccounts
import com.wellalix.app.ui.components.TelegramPlate
import com.wellalix.app.ui.components.TelegramUsernameCard
import com.wellalix.app.ui.components.isQubi20Layout
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Fields other, peer and muted are plain values fixed for the instance. peerBlocked, me and pinned
 * are State holders read during composition, so their changes reach the UI without building a new
 * instance. Implementing Function1 lets an instance be passed wherever a (LazyListScope) -> Unit
 * is expected.
 */
private class GroupInfoListItems(
    private val other: UserDto,
    private val peer: UserDto?,
    private val muted: Boolean,
    private val peerBlocked: androidx.compose.runtime.State<Boolean>,
    private val context: Context,
    private val scope: CoroutineScope,
    private val snack: SnackbarHostState,
    private val me: androidx.compose.runtime.State<Long>,
    private val showGiftSend: MutableState<Boolean>,
    private val showGiftsGallery: MutableState<Boolean>,
    private val pinned: androidx.compose.runtime.State<Boolean>,
    private val vm: GroupInfoViewModel,
    private val chatId: Long,
    private val showMuteSheet: MutableState<Boolean>,
    private val showWallpaperSheet: MutableState<Boolean>,
    private val exportRequested: MutableState<Boolean>,
    private val showClearConfirm: MutableState<Boolean>,
) : Function1<LazyListScope, Unit> {
    /**
     * Everything goes into one item, so the lazy list lays out and recomposes this whole header as
     * one unit rather than row by row.
     */
    override fun invoke(listScope: LazyListScope) {
        listScope.item {
            Spacer(Modifier.height(4.dp))
            // The warning banner and its trailing spacer appear only while peerBlocked is true.
            // Reading value here makes the item recompose when it changes.
            if (peerBlocked.value) {
                Surface(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 12.dp),
                    shape = RoundedCornerShape(16.dp),
                    color = MaterialTheme.colorScheme.errorContainer.copy(alpha = 0.55f),
                ) {
                    Row(
                        modifier = Modifier.padding(12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(Icons.Outlined.Block, null, tint = MaterialTheme.colorScheme.onErrorContainer)
                        Spacer(Modifier.width(10.dp))
                        Text(
                            "You blocked this user. Messaging is disabled.",
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onErrorContainer,
                        )
                    }
                }
                Spacer(Modifier.height(10.dp))
            }
            // When isQubi20Layout accepts the other user's profileLayout, both the username card
            // and the details plate are skipped.
            if (!isQubi20Layout(other.profileLayout)) {
                // A null or blank username shows no card. The snackbar is launched in scope
                // because showSnackbar suspends and the click handler does not.
                other.username?.takeIf { it.isNotBlank() }?.let { un ->
                    TelegramUsernameCard(
                        username = un,
                        onClick = {
                            // Copy the username and confirm with a snackbar
                            val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                            clipboard.setPrimaryClip(ClipData.newPlainText("username", un))
                            scope.launch { snack.showSnackbar("Username copied") }
                        },
                    )
                    Spacer(Modifier.height(10.dp))
                }
                // Because && binds tighter than ||, the last term is true only when username,
                // phone and bio are all blank. A user with only a username makes every term false,
                // so no plate is shown. A user with no fields at all makes the last term true, so
                // the plate still shows.
                val hasDetails = !other.phone.isNullOrBlank() ||
                    !other.email.isNullOrBlank() ||
                    other.bio.isNotBlank() ||
                    other.statusText.isNotBlank() ||
                    !other.statusEmojiUrl.isNullOrBlank() ||
                    other.username.isNullOrBlank() && other.phone.isNullOrBlank() && other.bio.isBlank()
                if (hasDetails) {
                    TelegramPlate {
                        PlateContent(other)
                    }
                    Spacer(Modifier.height(10.dp))
                }
            }
            val peerU = peer
            // Gift entries need a peer that is not the current user, compared by id against me,
            // and that OfficialAccounts does not treat as a system official peer.
            if (peerU != null && peerU.id != me.value && !OfficialAccounts.isSystemOfficialPeer(peerU)) {
                TelegramPlate {
                    // For a peer with the Qubi20 layout, the send row and its divider are left
                    // out, leaving only the gallery row.
                    if (!isQubi20Layout(peerU.profileLayout)) {
                        ListItem(
                            headlineContent = { Text("Send a gift") },
                            supportingContent = {
                                Text(
                                    "Buy with credits and send in this chat",
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                )
                            },
                            leadingContent = { Icon(Icons.Filled.CardGiftcard, null) },
                            colors = ListItemDefaults.colors(containerColor = Color.Transparent),
                            modifier = Modifier.clickable { showGiftSend.value = true },
                        )
                        HorizontalDivider(Modifier.padding(start = 56.dp))
                    }
                    ListItem(
                        headlineContent = { Text("Telegram-style Gifts") },
                        supportingContent = { Text("Profile SVG stickers & NFT", color = MaterialTheme.colorScheme.onSurfaceVariant) },
                        leadingContent = { Icon(Icons.Filled.Redeem, null) },
                        colors = ListItemDefaults.colors(containerColor = Color.Transparent),
                        modifier = Modifier.clickable { showGiftsGallery.value = true },
                    )
                }
                Spacer(Modifier.height(10.dp))
            }
            // Pin goes straight to the view model. Wallpaper, export and clear history only set
            // their flags.
            ChatInfoSettingsPlate(
                muted = muted,
                pinned = pinned.value,
                onToggleMute = { if (it) vm.mute(chatId, null) else showMuteSheet.value = true },
                onMuteForDuration = { showMuteSheet.value = true },
                onTogglePin = { vm.togglePin(chatId) },
                onOpenWallpaper = { showWallpaperSheet.value = true },
                onExportChat = { exportRequested.value = true },
                onClearHistory = { showClearConfirm.value = true },
            )
        }
    }
}
