/*
 * Decides which of a peer's profile fields may be shown under their privacy settings, then draws
 * the fields it is given as a bordered plate of rows. privacyAllows turns a visibility level into
 * a yes or no for the viewer. buildPublicPeerPreview combines per-field toggles, blank checks and
 * those levels into a PeerPreviewVisibility. ProfilePeerDetailsPlate renders only the non-blank
 * values passed to it: an optional username card, then a plate of info rows with dividers only
 * between rows that are present.
 */
package com.wellalix.app.ui.components

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Email
import androidx.compose.material.icons.outlined.Mood
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.Phone
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage

/**
 * The level is matched case-insensitively, and null or any unrecognised value falls to else and
 * allows. For example, "Contacts" with isContact true gives true, and "nobody" with isSelf false
 * gives false.
 */
fun privacyAllows(level: String?, isSelf: Boolean = false, isContact: Boolean = false): Boolean =
    when (level?.lowercase()) {
        "contacts" -> isSelf || isContact
        "nobody" -> isSelf
        else -> true
    }

fun buildPublicPeerPreview(
    phone: String?,
    email: String?,
    privacyPhone: Boolean,
    privacyEmail: Boolean,
    whoSeesPhone: String?,
    whoSeesOnline: String?,
    privacyOnline: Boolean,
    isOnline: Boolean,
    asContact: Boolean = false
): PeerPreviewVisibility {
    // isSelf is passed as false, so a "nobody" level always hides the phone here. The phone also
    // needs its toggle on and a non-blank value.
    val showPhone = privacyPhone && phone.isNullOrBlank().not() && privacyAllows(whoSeesPhone, false, asContact)
    // Email has no who-sees level, so only its toggle and the blank check gate it.
    val showEmail = privacyEmail && email.isNullOrBlank().not()
    // The online flag depends only on its toggle and the who-sees level.
    val showOnline = privacyOnline && privacyAllows(whoSeesOnline, false, asContact)
    // Arguments are positional in the order phone, email, online. A hidden field is passed as null
    // rather than as its value.
    return PeerPreviewVisibility(
        if (showPhone) phone else null,
        if (showEmail) email else null,
        showOnline
    )
}

@Composable
fun ProfilePeerDetailsPlate(
    username: String?,
    phone: String?,
    email: String?,
    bio: String?,
    statusText: String?,
    statusEmojiUrl: String?,
    onUsernameCopy: (() -> Unit)? = null,
    profileTheme: String? = null,
    modifier: Modifier = Modifier
) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .border(1.dp, profileThemePlateBorder(profileTheme), RoundedCornerShape(18.dp))
            .padding(2.dp)
    ) {
        if (!username.isNullOrBlank()) {
            // A null callback becomes a no-op lambda, so the card always receives a handler.
            TelegramUsernameCard(username = username, onClick = onUsernameCopy ?: {})
            Spacer(Modifier.height(10.dp))
        }
        // When all five fields are blank, the whole inner plate is skipped, so no empty bordered
        // box is drawn.
        val hasContact = phone.isNullOrBlank().not() || email.isNullOrBlank().not() ||
            bio.isNullOrBlank().not() || statusText.isNullOrBlank().not() || statusEmojiUrl.isNullOrBlank().not()
        if (hasContact) {
            TelegramPlate {
                if (!phone.isNullOrBlank()) {
                    TelegramInfoRow(title = "Телефон", value = phone, icon = Icons.Outlined.Phone)
                    // A divider follows a row only if some later row will be drawn, so the last
                    // row never has a trailing divider. For example, with only phone and status
                    // present, a single divider sits between them.
                    if (email.isNullOrBlank().not() || bio.isNullOrBlank().not() || statusText.isNullOrBlank().not() || statusEmojiUrl.isNullOrBlank().not()) {
                        HorizontalDivider(Modifier.padding(start = 54.dp))
                    }
                }
                if (!email.isNullOrBlank()) {
                    TelegramInfoRow(title = "Email", value = email, icon = Icons.Outlined.Email)
                    // This repeats the phone rule for rows below email: bio or either status part.
                    if (bio.isNullOrBlank().not() || statusText.isNullOrBlank().not() || statusEmojiUrl.isNullOrBlank().not()) {
                        HorizontalDivider(Modifier.padding(start = 54.dp))
                    }
                }
                if (!bio.isNullOrBlank()) {
                    TelegramInfoRow(title = "О себе", value = bio, icon = Icons.Outlined.Person)
                    // Only the status row can follow bio, so only its two inputs are checked.
                    if (statusText.isNullOrBlank().not() || statusEmojiUrl.isNullOrBlank().not()) {
                        HorizontalDivider(Modifier.padding(start = 54.dp))
                    }
                }
                // The status row appears when either the text or the emoji URL is present, so an
                // emoji alone still shows the row.
                if (statusText.isNullOrBlank().not() || statusEmojiUrl.isNullOrBlank().not()) {
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 16.dp, vertical = 12.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Icon(Icons.Outlined.Mood, contentDescription = null, Modifier.size(24.dp), tint = MaterialTheme.colorScheme.primary)
                        Spacer(Modifier.width(14.dp))
                        Column(Modifier.weight(1f)) {
                            Text("Статус", fontWeight = FontWeight.SemiBold)
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                if (!statusEmojiUrl.isNullOrBlank()) {
                                    // The resolved URL is checked again, and if it is blank
                                    // neither the image nor its spacer is drawn.
                                    val emojiUrl = resolveMediaUrl(statusEmojiUrl)
                                    if (!emojiUrl.isNullOrBlank()) {
                                        AsyncImage(
                                            model = emojiUrl,
                                            contentDescription = null,
                                            modifier = Modifier.size(22.dp),
                                            contentScale = ContentScale.Fit
                                        )
                                        // The gap exists only together with the image, so the text
                                        // is not indented when there is no emoji.
                                        Spacer(Modifier.width(6.dp))
                                    }
                                }
                                if (!statusText.isNullOrBlank()) {
                                    Text(statusText, color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.78f))
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Only the boolean chooses between two fixed captions, and no last-seen time is shown.
 */
fun profilePreviewPresenceLine(isOnline: Boolean): String =
    if (isOnline) "в сети" else "был(а) недавно"
