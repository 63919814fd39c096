/*
 * Draws a floating, translucent bottom navigation dock of seven equal-width tab buttons and
 * reports taps through a callback, so the caller owns which tab is selected. GlassBottomBar builds
 * the dock's layered background, using real blur from the haze library when a HazeState is passed
 * and a flat translucent fill otherwise, then lays out six icon items and one avatar item. Each
 * item keeps its own reveal flag that, together with its press state, shows a floating label chip
 * above it for a while after a press or after it becomes selected. Colours switch between a light
 * and a dark palette based on isQchatLightTheme.
 */
package com.wellalix.app.ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountBalanceWallet
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.ChatBubble
import androidx.compose.material.icons.filled.People
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material.icons.outlined.Call
import androidx.compose.material.icons.outlined.ChatBubbleOutline
import androidx.compose.material.icons.outlined.PeopleOutline
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import com.wellalix.app.ui.i18n.L10n
import com.wellalix.app.ui.i18n.LocalL10n
import com.wellalix.app.ui.theme.brandAccent
import dev.chrisbanes.haze.HazeState
import dev.chrisbanes.haze.HazeStyle
import dev.chrisbanes.haze.hazeChild
import kotlinx.coroutines.delay

/** Height of the floating dock. */
val GlassBottomBarDockHeight = 52.dp

/**
 * Floating glass bottom navigation bar.
 */
@Composable
fun GlassBottomBar(
    selected: MainTab,
    onSelect: (MainTab) -> Unit,
    unreadChats: Int = 0,
    profileName: String = "?",
    profileAvatarUrl: String? = null,
    profileAvatarFrame: String? = null,
    inviteCount: Int = 0,
    inviteRequired: Int = 1,
    entertainmentUnlocked: Boolean = true,
    onQpayLongPress: (() -> Unit)? = null,
    hazeState: HazeState? = null,
    modifier: Modifier = Modifier
) {
    val l10n = LocalL10n.current
    val qchatLightTheme = isQchatLightTheme()
    val dockShape = RoundedCornerShape(22.dp)
    // Without a HazeState this colour is painted twice, once as the base fill and again as the
    // tint layer below, so the dock is more opaque than this alpha alone; with blur, the second
    // layer drops to 0.18 alpha.
    val background = if (qchatLightTheme) Color.White.copy(alpha = 0.32f) else Color(0xFF17212B).copy(alpha = 0.26f)
    val tintBrush = if (qchatLightTheme) {
        Brush.verticalGradient(listOf(Color.White.copy(0.55f), Color.Transparent))
    } else {
        Brush.verticalGradient(listOf(Color.White.copy(0.18f), Color.Transparent))
    }
    val borderColor = if (qchatLightTheme) Color.White.copy(alpha = 0.72f) else Color.White.copy(alpha = 0.22f)
    // Keyed on the theme flag so a new HazeStyle is built only when the palette flips, not on
    // every recomposition.
    val hazeStyle = remember(qchatLightTheme) {
        HazeStyle(
            tint = if (qchatLightTheme) Color.White.copy(alpha = 0.38f) else Color(0xFF17212B).copy(alpha = 0.36f),
            blurRadius = 28.dp,
            noiseFactor = 0.22f,
        )
    }
    // navigationBarsPadding keeps the dock above the system navigation bar, and the 10dp side
    // inset leaves a gap to the screen edges so the dock floats.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .navigationBarsPadding()
            .padding(horizontal = 10.dp, vertical = 4.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Modifier order sets the layers: the shadow comes before the clip and uses clip = false
        // so it spreads outside the rounded shape; after the clip, the blur or base fill, the
        // tint, the top highlight and the border are drawn in that order, each inside the
        // 22dp-rounded shape.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .shadow(
                    elevation = 14.dp,
                    shape = dockShape,
                    clip = false,
                    ambientColor = Color.Black.copy(alpha = 0.28f),
                    spotColor = Color.Black.copy(alpha = 0.32f),
                )
                .clip(dockShape)
                .let { base ->
                    if (hazeState != null) base.hazeChild(hazeState, dockShape, hazeStyle)
                    else base.background(background, dockShape)
                }
                // A light glass tint over the blurred content (reduced when true blur is
                // active so more of the backdrop shows through).
                .background(background.copy(alpha = if (hazeState != null) 0.18f else background.alpha), dockShape)
                // Specular top highlight for the "liquid" edge.
                .background(tintBrush, dockShape)
                .border(width = 0.5.dp, color = borderColor, shape = dockShape),
        ) {
            // Every child gets weight(1f), so the row is split into seven equal slots; adding or
            // removing a tab changes every slot's width.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(44.dp)
                    .padding(horizontal = 4.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A positive count shows a badge; GlassNavItem caps the text at "99+".
                GlassNavItem(
                    selected = selected == MainTab.CHATS,
                    label = MainTab.CHATS.glassLabel(l10n),
                    selectedIcon = Icons.Filled.ChatBubble,
                    unselectedIcon = Icons.Outlined.ChatBubbleOutline,
                    badge = unreadChats,
                    onClick = { onSelect(MainTab.CHATS) },
                    modifier = Modifier.weight(1f),
                )
                GlassNavItem(
                    selected = selected == MainTab.CONTACTS,
                    label = MainTab.CONTACTS.glassLabel(l10n),
                    selectedIcon = Icons.Filled.People,
                    unselectedIcon = Icons.Outlined.PeopleOutline,
                    onClick = { onSelect(MainTab.CONTACTS) },
                    modifier = Modifier.weight(1f),
                )
                // The invite progress label is passed only while entertainment is locked, and the
                // badge is kept at 0 because a positive badge would hide the invite label.
                GlassNavItem(
                    selected = selected == MainTab.CLIPS,
                    label = MainTab.CLIPS.glassLabel(l10n),
                    selectedIcon = Icons.Filled.AutoAwesome,
                    unselectedIcon = Icons.Outlined.AutoAwesome,
                    badge = 0,
                    inviteLabel = if (!entertainmentUnlocked) {
                        // The required count is at least 1 and the done count is clamped into
                        // 0..required, so inviteRequired 0 gives "0 / 1", and inviteCount 5 with
                        // inviteRequired 3 gives "3 / 3" rather than "5 / 3".
                        val req = inviteRequired.coerceAtLeast(1)
                        val done = inviteCount.coerceIn(0, req).toString()
                        "$done / $req"
                    } else {
                        null
                    },
                    onClick = { onSelect(MainTab.CLIPS) },
                    modifier = Modifier.weight(1f),
                )
                // The same icon serves both states, so only the animated tint marks selection;
                // this is the only item given a long-press handler, and it is null unless the
                // caller passes onQpayLongPress.
                GlassNavItem(
                    selected = selected == MainTab.QPAY,
                    label = MainTab.QPAY.glassLabel(l10n),
                    selectedIcon = Icons.Filled.AccountBalanceWallet,
                    unselectedIcon = Icons.Filled.AccountBalanceWallet,
                    onClick = { onSelect(MainTab.QPAY) },
                    onLongClick = onQpayLongPress,
                    modifier = Modifier.weight(1f),
                )
                GlassNavItem(
                    selected = selected == MainTab.CALLS,
                    label = MainTab.CALLS.glassLabel(l10n),
                    selectedIcon = Icons.Filled.Call,
                    unselectedIcon = Icons.Outlined.Call,
                    onClick = { onSelect(MainTab.CALLS) },
                    modifier = Modifier.weight(1f),
                )
                GlassNavItem(
                    selected = selected == MainTab.SETTINGS,
                    label = MainTab.SETTINGS.glassLabel(l10n),
                    selectedIcon = Icons.Filled.Settings,
                    unselectedIcon = Icons.Outlined.Settings,
                    onClick = { onSelect(MainTab.SETTINGS) },
                    modifier = Modifier.weight(1f),
                )
                // The profile slot shows the user's avatar instead of an icon and has no badge or
                // long press.
                GlassNavProfileItem(
                    selected = selected == MainTab.PROFILE,
                    label = MainTab.PROFILE.glassLabel(l10n),
                    name = profileName,
                    avatarUrl = profileAvatarUrl,
                    avatarFrame = profileAvatarFrame,
                    onClick = { onSelect(MainTab.PROFILE) },
                    modifier = Modifier.weight(1f),
                )
            }
        }
    }
}

/**
 * The when has no else branch and is used as a value, so it must cover every MainTab value; a new
 * tab value needs its own localized label here or the code will not compile.
 */
private fun MainTab.glassLabel(l10n: L10n) = when (this) {
    MainTab.CHATS -> l10n.tabChats
    MainTab.CONTACTS -> l10n.tabContacts
    MainTab.CLIPS -> l10n.tabClips
    MainTab.QPAY -> l10n.tabQpay
    MainTab.CALLS -> l10n.tabCalls
    MainTab.SETTINGS -> l10n.tabSettings
    MainTab.PROFILE -> l10n.tabProfile
}

/**
 * Pops a pill-shaped label 34dp above its parent item; the zIndex draws it above the icon box next
 * to it in the same Box.
 */
@Composable
private fun TabRevealChip(
    visible: Boolean,
    label: String,
    light: Boolean,
) {
    // On entry the chip fades, grows from 90% scale and slides down from 55% of its own height
    // above its resting place, so a 20px-tall chip starts 11px higher; exit reverses this with
    // slightly shorter timings.
    AnimatedVisibility(
        visible = visible,
        modifier = Modifier
            .zIndex(6f)
            .offset(y = (-34).dp),
        enter = fadeIn(animationSpec = tween(180))
            .plus(slideInVertically(animationSpec = tween(220), initialOffsetY = { -(it * 0.55f).toInt() }))
            .plus(scaleIn(animationSpec = tween(220), initialScale = 0.9f)),
        exit = fadeOut(animationSpec = tween(160))
            .plus(slideOutVertically(animationSpec = tween(180), targetOffsetY = { -(it * 0.55f).toInt() }))
            .plus(scaleOut(animationSpec = tween(160), targetScale = 0.92f)),
    ) {
        // The light theme gets a pale white-to-blue gradient with dark text; the dark theme gets a
        // saturated blue-violet-cyan gradient with white text.
        val chipBg = if (light) {
            Brush.linearGradient(
                listOf(
                    Color.White.copy(alpha = 0.96f),
                    Color(0xFFE6F0FF).copy(alpha = 0.95f),
                    Color(0xFFD2EBFF).copy(alpha = 0.96f),
                )
            )
        } else {
            Brush.linearGradient(
                listOf(
                    Color(0xFF2878FF),
                    Color(0xFF5A46FF),
                    Color(0xFF14B4DC),
                )
            )
        }
        // A 999dp corner radius gives a full pill at any height. widthIn comes after the padding,
        // so it limits only the text area: at most 120dp of text plus 20dp of horizontal padding,
        // with longer labels cut to one line with an ellipsis.
        Text(
            text = label,
            modifier = Modifier
                .shadow(8.dp, RoundedCornerShape(999.dp), clip = false)
                .clip(RoundedCornerShape(999.dp))
                .background(chipBg, RoundedCornerShape(999.dp))
                .border(
                    0.5.dp,
                    (if (light) Color(0xFF2864DC) else Color.White).copy(alpha = 0.18f),
                    RoundedCornerShape(999.dp),
                )
                .padding(horizontal = 10.dp, vertical = 5.dp)
                .widthIn(max = 120.dp),
            color = if (light) Color(0xFF0B1A33) else Color.White,
            fontSize = 11.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * One icon tab: it animates its tint on selection, shows an optional count badge or invite pill,
 * and shows the reveal chip while pressed and for a time after a press or selection.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun GlassNavItem(
    selected: Boolean,
    label: String,
    selectedIcon: ImageVector,
    unselectedIcon: ImageVector,
    badge: Int = 0,
    inviteLabel: String? = null,
    onClick: () -> Unit,
    onLongClick: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    // Animates between the brand accent and the muted surface colour over 160ms whenever selection
    // changes.
    val tint by animateColorAsState(
        targetValue = if (selected) brandAccent else MaterialTheme.colorScheme.onSurfaceVariant,
        animationSpec = tween(160),
        label = "navTint",
    )
    // The same interaction source is passed to the clickable below, so isPressed reflects only
    // this item's touches.
    val interactionSource = remember { MutableInteractionSource() }
    val isPressed by interactionSource.collectIsPressedAsState()
    var revealAfterTap by remember { mutableStateOf(false) }

    // Keyed on selected, so the effect restarts whenever selection changes: becoming selected
    // shows the chip for 1100ms. If the item is deselected during the wait, this coroutine is
    // cancelled and the second effect clears the flag instead.
    LaunchedEffect(selected) {
        if (selected) {
            revealAfterTap = true
            delay(1100)
            revealAfterTap = false
        }
    }
    // Restarts each time the flag or the press state changes. While the finger is down nothing is
    // cleared (the press alone keeps the chip up); after release it waits 1100ms and hides the
    // chip, so the label stays 1.1s past the end of a press.
    LaunchedEffect(revealAfterTap, isPressed) {
        if (revealAfterTap && !isPressed) {
            delay(1100)
            revealAfterTap = false
        }
    }
    // The chip is visible while pressed or while the reveal flag is set, whichever lasts longer.
    val showReveal = isPressed || revealAfterTap
    val qchatLightTheme = isQchatLightTheme()

    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(44.dp)
            .then(
                if (onLongClick != null) {
                    // combinedClickable is used only when a long-press handler exists; a plain tap
                    // takes the same path as the clickable branch. In both branches, indication =
                    // null removes the ripple, so the chip is the only press feedback.
                    Modifier.combinedClickable(
                        interactionSource = interactionSource,
                        indication = null,
                        onLongClick = onLongClick,
                    ) {
                        // The flag is set before onClick so the chip appears even if the caller
                        // does not change the selection.
                        revealAfterTap = true
                        onClick()
                    }
                } else {
                    Modifier.clickable(
                        interactionSource = interactionSource,
                        indication = null,
                    ) {
                        revealAfterTap = true
                        onClick()
                    }
                }
            ),
        contentAlignment = Alignment.Center,
    ) {
        // Placed first but lifted by its zIndex, so it draws over the icon instead of under it.
        TabRevealChip(visible = showReveal, label = label, light = qchatLightTheme)
        Box(modifier = Modifier.size(28.dp), contentAlignment = Alignment.Center) {
            val icon = if (selected) selectedIcon else unselectedIcon
            Icon(
                icon,
                contentDescription = label,
                modifier = Modifier.size(22.dp),
                tint = tint,
            )
            // The badge takes priority over the invite label; 100 or more shows "99+", and 0 or a
            // negative count shows neither unless an invite label is present.
            if (badge > 0) {
                Text(
                    text = if (badge > 99) "99+" else "$badge",
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .offset(x = 7.dp, y = (-5).dp)
                        .clip(RoundedCornerShape(8.dp))
                        .background(brandAccent)
                        .padding(horizontal = 4.dp, vertical = 1.dp),
                    color = Color.White,
                    fontSize = 9.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            } else if (!inviteLabel.isNullOrBlank()) {
                // The invite pill is centred above the icon, 8dp higher than the icon box's top
                // edge.
                Text(
                    text = inviteLabel,
                    modifier = Modifier
                        .align(Alignment.TopCenter)
                        .offset(y = (-8).dp)
                        .clip(RoundedCornerShape(999.dp))
                        .background(brandAccent)
                        .padding(horizontal = 5.dp, vertical = 1.dp),
                    color = Color.White,
                    fontSize = 8.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                )
            }
        }
    }
}

/**
 * Profile tab: it uses the same press and selection reveal timing as GlassNavItem, but with no
 * tint animation, badges or long press, and the avatar stands in for the icon.
 */
@Composable
private fun GlassNavProfileItem(
    selected: Boolean,
    label: String,
    name: String,
    avatarUrl: String?,
    avatarFrame: String? = null,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val interactionSource = remember { MutableInteractionSource() }
    val isPressed by interactionSource.collectIsPressedAsState()
    var revealAfterTap by remember { mutableStateOf(false) }

    LaunchedEffect(selected) {
        if (selected) {
            revealAfterTap = true
            delay(1100)
            revealAfterTap = false
        }
    }
    LaunchedEffect(revealAfterTap, isPressed) {
        if (revealAfterTap && !isPressed) {
            delay(1100)
            revealAfterTap = false
        }
    }
    val showReveal = isPressed || revealAfterTap
    val qchatLightTheme = isQchatLightTheme()

    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(44.dp)
            .clickable(
                interactionSource = interactionSource,
                indication = null,
            ) {
                revealAfterTap = true
                onClick()
            },
        contentAlignment = Alignment.Center,
    ) {
        TabRevealChip(visible = showReveal, label = label, light = qchatLightTheme)
        Box(modifier = Modifier.size(28.dp), contentAlignment = Alignment.Center) {
            // The 24dp circle draws a 1.5dp accent ring only when selected; the 22dp avatar leaves
            // 1dp on each side, so the ring overlaps the avatar's edge by 0.5dp.
            Box(
                modifier = Modifier
                    .size(24.dp)
                    .clip(CircleShape)
                    .border(
                        width = if (selected) 1.5.dp else 0.dp,
                        color = if (selected) brandAccent else Color.Transparent,
                        shape = CircleShape,
                    ),
                contentAlignment = Alignment.Center,
            ) {
                // The avatar gets the name, image URL and frame exactly as passed to
                // GlassBottomBar.
                Avatar(
                    name = name,
                    size = 22.dp,
                    avatarUrl = avatarUrl,
                    frame = avatarFrame,
                )
            }
        }
    }
}
