/*
 * Renders a chat screen's top-bar title as one clickable row that opens chat info: an avatar
 * wrapped in a halo, then a column holding the display name and a one-line status. Most inputs
 * arrive as Compose State objects, so reading their values inside the composable makes the header
 * recompose when the peer's name style, presence or activity changes. The status line picks
 * exactly one text through an ordered if/else chain: any activity or wait state wins first, then
 * group or channel subtitles, then handles for special accounts, then online or last-seen.
 */
package com.wellalix.app.ui.chat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.wellalix.app.ui.components.StyledDisplayName
import com.wellalix.app.ui.components.OfficialVerifiedStar
import com.wellalix.app.ui.theme.brandAccent

/**
 * The String and Boolean parameters are plain values fixed for this composition, while the State
 * parameters are read here so their changes trigger recomposition; headerTitle is what is shown
 * and measured, while title is only searched for the channel subtitle.
 */
@Composable
fun ChatHeaderTitle(
    headerTitle: String,
    headerHasNamePlate: Boolean,
    chatAvatarUrl: State<String?>,
    peerAvatarUrl: State<String?>,
    peerAvatarFrame: State<String?>,
    peerIsOfficial: State<Boolean>,
    peerIsUpdates: State<Boolean>,
    peerIsAuth: State<Boolean>,
    isSupportChat: Boolean,
    isGroup: Boolean,
    title: String,
    effectiveIsChannel: Boolean,
    chatSlug: State<String?>,
    peerNameColor: State<String?>,
    peerNamePlate: State<String?>,
    peerUsername: State<String?>,
    qubiWaitKind: String?,
    typing: State<Boolean>,
    peerActivity: State<String>,
    peerIsSupport: State<Boolean>,
    peerOnline: State<Boolean>,
    peerLastSeen: State<String?>,
    openInfo: () -> Unit
) {
            Row(
                modifier = Modifier.fillMaxWidth().clickableWithoutRipple{ openInfo() },
                horizontalArrangement = Arrangement.Start,
                // Top-align when the name has a name plate; otherwise center
                verticalAlignment = if (headerHasNamePlate) Alignment.Top else Alignment.CenterVertically
            ) {
                // The halo is active whenever qubiWaitKind is non-null, so the same value that
                // forces a wait label in the status line also highlights the avatar.
                QubiTopbarHalo(active = qubiWaitKind != null, avatarSize = 40.dp) {
                ChatHeaderAvatar(isSupportChat = isSupportChat, isGroup = isGroup, headerTitle = headerTitle, chatAvatarUrl = chatAvatarUrl, peerAvatarUrl = peerAvatarUrl, peerAvatarFrame = peerAvatarFrame, peerIsOfficial = peerIsOfficial, peerIsUpdates = peerIsUpdates, peerIsAuth = peerIsAuth, peerUsername = peerUsername) }
                Spacer(Modifier.width(10.dp))
                // Weight 1f makes this column take all width left after the 40dp avatar and the
                // 10dp spacer, so long names ellipsize instead of overflowing the row.
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    // Step font size down as the name grows.
                    val nameLen = headerTitle.length
                    // Branches are tried top to bottom, so the first match wins. With a name
                    // plate, a 15-character name hits the nameLen >= 14 branch and gets 13.sp.
                    // Without a plate, a 15-character name falls through to 16.sp, an 18-character
                    // name gets 15.sp and a 25-character name gets 14.sp.
                    val nameInRowFontSize = when {
                        headerHasNamePlate && nameLen >= 20 -> 12.sp
                        headerHasNamePlate && nameLen >= 14 -> 13.sp
                        headerHasNamePlate && nameLen >= 10 -> 14.sp
                        nameLen >= 22 || (headerHasNamePlate && nameLen >= 12) -> 14.sp
                        nameLen >= 16 -> 15.sp
                        else -> 16.sp
                    }
                    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                        // In groups the peer's custom colour and plate are dropped, so the group
                        // title is drawn with default styling.
                        val myCustomNameColor = if (isGroup) null else peerNameColor.value
                        val myCustomNamePlate = if (isGroup) null else peerNamePlate.value
                        // weight(1f, fill = false) lets the name take only the width it needs, up
                        // to the remaining space, so the verified star stays right next to it and
                        // still fits when the name is truncated.
                        StyledDisplayName(text = headerTitle, modifier = Modifier.weight(1f, fill = false), nameColor = myCustomNameColor, namePlate = myCustomNamePlate, fontWeight = FontWeight.SemiBold, fontSize = nameInRowFontSize, maxLines = 1, color = MaterialTheme.colorScheme.onSurface, headerPlate = headerHasNamePlate)
                        // Verified star for support, updates, auth and official peers.
                        val showH = isSupportChat || peerIsUpdates.value || peerIsAuth.value || peerIsOfficial.value
                        if (showH) { Spacer(Modifier.width(4.dp)); OfficialVerifiedStar(size = 15.dp) }
                    }
                    // Status: activity label, else group/channel subtitle or "@handle", else online / last seen.
                    if (typing.value || peerActivity.value.isNotBlank() || qubiWaitKind != null) {
                        // Activity-aware typing label: build a specific verb for what the peer is doing
                        val typingLabel = when {
                            // Exact peerActivity values are checked before qubiWaitKind in each
                            // branch. Any non-null qubiWaitKind that matches no specific kind ends
                            // at the thinking label, so only plain typing with a blank activity
                            // and no wait kind reaches the default typing text.
                            peerActivity.value == "voice" -> "записывает голосовое…"
                            peerActivity.value == "video_note" -> "записывает видеосообщение…"
                            peerActivity.value == "making_video" || qubiWaitKind == "video" -> "делает видео…"
                            peerActivity.value == "drawing" || qubiWaitKind == "drawing" -> "рисует…"
                            peerActivity.value == "document" || peerActivity.value == "doc" || qubiWaitKind == "document" -> "пишет документ…"
                            peerActivity.value == "audio" || peerActivity.value == "music" || qubiWaitKind == "audio" -> "правит аудио…"
                            peerActivity.value == "coding" || qubiWaitKind == "coding" -> "пишет код…"
                            peerActivity.value == "searching" || qubiWaitKind == "searching" -> "ищет…"
                            peerActivity.value == "thinking" || qubiWaitKind != null -> "думает…"
                            else -> "печатает…"
                        }
                        Text(
                            text = typingLabel,
                            color = brandAccent,
                            fontSize = 12.sp,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                    } else if (isGroup) {
                        // A channel gets a special subtitle when its slug matches
                        // case-insensitively or its title contains the given word; chatSlug.value
                        // may be null, and the nullable equals then returns false rather than
                        // throwing.
                        val subtitle = if (effectiveIsChannel) {
                            if (chatSlug.value.equals("topor", true) || title.contains("Топор",true) || title.contains("ТОПОР",true)) "Горячие новости мира" else "канал"
                        } else "группа"
                        Text(subtitle, color = MaterialTheme.colorScheme.secondary, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    } else if (peerIsSupport.value) {
                        // When the peer has no username, a fixed fallback handle is shown, and the
                        // same pattern repeats for updates, auth and official peers. The order of
                        // these checks decides which fallback wins for a peer with several flags.
                        Text("@${peerUsername.value ?: "qchat_help"}", color = MaterialTheme.colorScheme.secondary, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    } else if (peerIsUpdates.value) {
                        Text("@${peerUsername.value ?: "qchat_updates"}", color = MaterialTheme.colorScheme.secondary, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    } else if (peerUsername.value.equals("qubi_gpt", ignoreCase = true)) {
                        // ИИ в чате — handle вместо статуса.
                        Text("@qubi_gpt", color = MaterialTheme.colorScheme.secondary, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    } else if (peerIsAuth.value) {
                        Text("@${peerUsername.value ?: "qchat_auth"}", color = MaterialTheme.colorScheme.secondary, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    } else if (peerIsOfficial.value) {
                        // Официальный профиль — handle.
                        Text("@${peerUsername.value ?: "qchat_dev"}", color = MaterialTheme.colorScheme.secondary, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    } else if (peerOnline.value) {
                        // Online is checked only after all special-account branches, so those
                        // accounts always show a handle instead of presence.
                        Text("в сети", color = brandAccent, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    } else {
                        // The last-seen value is passed through even when null, so
                        // formatPeerStatus is responsible for the case with no known last-seen
                        // time.
                        Text(formatPeerStatus(peerLastSeen.value), color = MaterialTheme.colorScheme.secondary, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                }
            }
        }
