/*
 * Renders a read-only preview of how a peer profile will look with the chosen layout, name colour,
 * plate, frame and theme. PreviewSheetContent takes every display value as a parameter and picks
 * one of two renderings from profileLayout: the Qubi20 section, or the TelegramProfileHero stack
 * with gallery, music bar and a details plate. Each interactive callback is an empty lambda except
 * onDismiss, which is wired to both the top bar and the in-profile close control. Sections that
 * load per-user content render only when userId is positive.
 */
package com.wellalix.app.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.wellalix.app.ui.components.PeerPreviewVisibility
import com.wellalix.app.ui.components.ProfileMusicBar
import com.wellalix.app.ui.components.ProfilePeerDetailsPlate
import com.wellalix.app.ui.components.ProfileShowcaseSection
import com.wellalix.app.ui.components.ProfileGiftShowcaseSection
import com.wellalix.app.ui.components.Qubi20PeerProfileSection
import com.wellalix.app.ui.components.TelegramProfileHero
import com.wellalix.app.ui.components.isQubi20Layout
import com.wellalix.app.ui.components.isQubiGlassLayout
import com.wellalix.app.ui.gallery.ProfileGalleryPreview

/** Read-only preview of a peer profile with the selected cosmetics applied. */
@Composable
private fun PreviewSheetContent(
    profileLayout: String,
    title: String,
    presence: String,
    avatarUrl: String,
    profileCoverUrl: String,
    visibility: PeerPreviewVisibility,
    nameColor: String,
    namePlate: String,
    avatarFrame: String,
    bio: String?,
    username: String,
    statusText: String,
    statusEmojiUrl: String,
    profileTheme: String?,
    userId: Long,
    onDismiss: () -> Unit
) {
    // Fixed app bar on top, scrolling profile below; the Column fills the sheet so the LazyColumn
    // gets the remaining height.
    Column(
        Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top
    ) {
        TopAppBar(
            title = { Text("Предпросмотр") },
            navigationIcon = {
                IconButton(onClick = onDismiss) {
                    // The back arrow closes the sheet through onDismiss, matching the close button
                    // inside the classic hero.
                    Icon(Icons.Default.ArrowBack, contentDescription = "Закрыть")
                }
            },
            colors = TopAppBarDefaults.topAppBarColors(
                containerColor = MaterialTheme.colorScheme.background
            )
        )
        // The 32dp bottom padding keeps the last showcase section from sitting flush against the
        // sheet edge.
        LazyColumn(
            Modifier.fillMaxSize(),
            contentPadding = PaddingValues(bottom = 32.dp)
        ) {
            // The whole profile is one lazy item, so every section composes together rather than
            // being recycled separately.
            item {
                // When isQubi20Layout accepts profileLayout, one combined section replaces the
                // hero, gallery, music bar and details plate of the other branch.
                if (isQubi20Layout(profileLayout)) {
                    // A null bio is sent as an empty string here, while the details plate in the
                    // other branch receives it nullable. onDismiss fills one positional callback
                    // slot; the other slots get empty lambdas or null, so those actions have no
                    // effect in the preview.
                    Qubi20PeerProfileSection(
                        name = title,
                        subtitle = presence,
                        avatarUrl = avatarUrl,
                        coverUrl = profileCoverUrl,
                        peerOnline = visibility.isOnline,
                        customColorHex = nameColor,
                        customBackgroundHex = namePlate,
                        avatarFrame = avatarFrame,
                        bio = bio ?: "",
                        username = username,
                        phone = visibility.phone,
                        email = visibility.email,
                        statusText = statusText,
                        statusEmojiUrl = statusEmojiUrl,
                        profileTheme = profileTheme,
                        userId = userId,
                        {},
                        onDismiss,
                        {},
                        {},
                        null
                    )
                } else {
                    // Computed once and used only to style the details plate below.
                    val glassLayout = isQubiGlassLayout(profileLayout)
                    // onAvatarClick is empty, so tapping the avatar in the preview does nothing.
                    TelegramProfileHero(
                        displayName = title,
                        subtitle = presence,
                        avatarUrl = avatarUrl,
                        peerOnline = visibility.isOnline,
                        onAvatarClick = {},
                        customColorHex = nameColor,
                        customBackgroundHex = namePlate,
                        profileTheme = profileTheme
                    ) {
                        // The trailing slot of the hero holds a close button, giving a second way
                        // to dismiss besides the top bar.
                        IconButton(onClick = onDismiss) {
                            Icon(Icons.Default.Close, contentDescription = "Закрыть")
                        }
                    }
                    // Gallery and music bar need a real user id; with userId 0 only the hero and
                    // details plate render in this branch.
                    if (userId > 0) {
                        Spacer(Modifier.height(10.dp))
                        ProfileGalleryPreview(
                            userId = userId,
                            {},
                            {},
                            modifier = Modifier.padding(horizontal = 12.dp)
                        )
                        // The 10dp spacers sit only inside this guard, so with no user id the hero
                        // leads straight into the details plate.
                        Spacer(Modifier.height(10.dp))
                        // editable = false keeps the music bar in display mode.
                        ProfileMusicBar(
                            userId = userId,
                            editable = false,
                            modifier = Modifier.padding(horizontal = 12.dp)
                        )
                        Spacer(Modifier.height(10.dp))
                    }
                    // phone and email come from visibility, so the preview shows only what that
                    // visibility object exposes.
                    ProfilePeerDetailsPlate(
                        username = username,
                        phone = visibility.phone,
                        email = visibility.email,
                        bio = bio,
                        statusText = statusText,
                        statusEmojiUrl = statusEmojiUrl,
                        profileTheme = profileTheme,
                        modifier = Modifier
                            .padding(horizontal = 12.dp)
                            .then(
                                if (glassLayout) {
                                    // Glass styling clips before drawing the background, so the 8%
                                    // white fill follows the 18dp corners, and the 16% white
                                    // border uses the same shape.
                                    Modifier
                                        .clip(RoundedCornerShape(18.dp))
                                        .background(Color.White.copy(alpha = 0.08f))
                                        .border(
                                            1.dp,
                                            Color.White.copy(alpha = 0.16f),
                                            RoundedCornerShape(18.dp)
                                        )
                                } else {
                                    // The empty Modifier leaves the plate with only the 12dp
                                    // horizontal padding.
                                    Modifier
                                }
                            )
                    )
                }
                // This guard sits outside the layout if/else, so both the Qubi20 and the classic
                // renderings get the showcase sections when userId is positive.
                if (userId > 0) {
                    // Receives profileTheme so the showcase uses the same theme as the sections
                    // above it.
                    ProfileShowcaseSection(
                        userId = userId,
                        profileTheme = profileTheme
                    )
                    ProfileGiftShowcaseSection(
                        userId = userId,
                        {},
                        true
                    )
                }
            }
        }
    }
}
