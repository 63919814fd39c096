/*
 * Renders two parts of a user's profile: a list of showcase blocks (text, photo or link cards) and
 * a horizontally scrolling strip of gifts. Each composable gets its API from a Hilt entry point on
 * the application context and loads data in a LaunchedEffect keyed by userId. Each shows nothing
 * until the response allows the viewer to see it and holds at least one item. The gift section
 * first reads JSON cached in SharedPreferences under "u_<userId>" and rewrites that entry after
 * each successful fetch, so a strip seen before appears at once. Tapping a gift puts it in local
 * state, which keeps a preview dialog open until it is dismissed.
 */
package com.wellalix.app.ui.components

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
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
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.wellalix.app.data.model.GiftProfileShowcaseDto
import com.wellalix.app.data.model.ProfileShowcaseBlockDto
import com.wellalix.app.data.model.ProfileShowcaseDto
import com.wellalix.app.data.model.UserGiftDto
import com.wellalix.app.ui.chat.GiftPreviewDialog
import com.wellalix.app.ui.chat.GiftAnimIcon
import com.wellalix.app.ui.chat.GiftCollectibleRibbon
import com.wellalix.app.ui.chat.giftCollectibleBorderColor
import com.wellalix.app.ui.chat.toGiftInfo
import com.wellalix.app.ui.gallery.GalleryApiEntryPoint
import com.wellalix.app.ui.theme.brandAccent
import dagger.hilt.android.EntryPointAccessors
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Used both to decode and to encode the gift cache; ignoreUnknownKeys lets a cached entry with
 * fields the DTO lacks still decode, instead of failing and being treated as no cache.
 */
private val giftShowcaseJson = Json { ignoreUnknownKeys = true }

/**
 * Shows the block showcase for userId under a heading, and gives every card the border colour that
 * profileThemePlateBorder derives from profileTheme.
 */
@Composable
fun ProfileShowcaseSection(
    userId: Long,
    modifier: Modifier = Modifier,
    profileTheme: String? = null,
) {
    val context = LocalContext.current
    // Resolved once per composition of this section; fromApplication is given the application
    // context rather than whatever context LocalContext holds.
    val api = remember {
        EntryPointAccessors.fromApplication(
            context.applicationContext,
            GalleryApiEntryPoint::class.java,
        ).qchatApi()
    }
    // Keyed on userId, so moving to another user resets to null and hides the section instead of
    // briefly showing the previous user's blocks.
    var data by remember(userId) { mutableStateOf<ProfileShowcaseDto?>(null) }
    LaunchedEffect(userId) {
        // Any exception from the request becomes null through runCatching, so a failed load looks
        // the same as no data: the section stays hidden.
        data = runCatching { api.userShowcase(userId) }.getOrNull()
    }
    val blocks = data?.blocks.orEmpty()
    // Nothing is drawn when there is no response, canView is false or the block list is empty;
    // data!! is needed because a delegated var cannot be smart-cast after the null check.
    if (data == null || !data!!.canView || blocks.isEmpty()) return
    val plateBorder = profileThemePlateBorder(profileTheme)

    Column(modifier = modifier.fillMaxWidth().padding(horizontal = 16.dp)) {
        Text("Витрина", fontSize = 16.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(8.dp))
        blocks.forEach { block ->
            ProfileShowcaseBlockCard(block, borderColor = plateBorder)
        }
    }
}

/**
 * Draws one block as a rounded card whose content depends on blockType: "photo", "link", or any
 * other value shown as plain body text.
 */
@Composable
private fun ProfileShowcaseBlockCard(
    block: ProfileShowcaseBlockDto,
    borderColor: Color = Color.White.copy(alpha = 0.14f),
) {
    val context = LocalContext.current
    val shape = RoundedCornerShape(16.dp)
    val blockModifier = Modifier
        .fillMaxWidth()
        .padding(bottom = 10.dp)
        .clip(shape)
        .background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.55f))
        .border(1.dp, borderColor, shape)
        .then(
            if (block.blockType == "link" && !block.linkUrl.isNullOrBlank()) {
                Modifier.clickable {
                    val raw = block.linkUrl!!.trim()
                    val url = if (
                        raw.startsWith("http://", ignoreCase = true) ||
                        raw.startsWith("https://", ignoreCase = true)
                    ) raw else "https://$raw"
                    try {
                        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                    } catch (e: ActivityNotFoundException) {
                        // No app can open this link, so the tap does nothing.
                    }
                }
            } else {
                Modifier
            },
        )
    Column(modifier = blockModifier.padding(14.dp)) {
        if (block.title.isNotBlank()) {
            Text(block.title, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(4.dp))
        }
        when (block.blockType) {
            "photo" -> {
                // Photo blocks show their body only inside this null check, so a photo block with
                // no mediaUrl shows just its title.
                val media = block.mediaUrl
                if (media != null) {
                    val url = resolveMediaUrl(media)
                    // When resolveMediaUrl gives null or blank, the image is skipped but the body
                    // text below still shows.
                    if (!url.isNullOrBlank()) {
                        AsyncImage(
                            model = url,
                            contentDescription = block.title,
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(160.dp)
                                .clip(RoundedCornerShape(12.dp)),
                            contentScale = ContentScale.Crop,
                        )
                    }
                    if (block.body.isNotBlank()) {
                        Spacer(Modifier.height(6.dp))
                        Text(block.body, fontSize = 14.sp)
                    }
                }
            }
            "link" -> {
                if (block.body.isNotBlank()) {
                    Text(block.body, fontSize = 14.sp)
                }
                // The link text shown is the raw linkUrl, not the https-prefixed form that the tap
                // opens.
                block.linkUrl?.let { url ->
                    Text(url, fontSize = 13.sp, color = brandAccent)
                }
            }
            else -> {
                if (block.body.isNotBlank()) {
                    Text(block.body, fontSize = 14.sp)
                }
            }
        }
    }
}

/**
 * Shows a gift card: a header with an "all" label that calls onOpenAll, then one tile per gift in
 * a scrolling row; isMine is only passed on to the preview dialog.
 */
@Composable
fun ProfileGiftShowcaseSection(
    userId: Long,
    onOpenAll: () -> Unit,
    isMine: Boolean = false,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val api = remember {
        EntryPointAccessors.fromApplication(
            context.applicationContext,
            GalleryApiEntryPoint::class.java,
        ).qchatApi()
    }
    // One private preferences file holds a cached JSON showcase string for each viewed user id.
    val cachePrefs = remember {
        context.applicationContext.getSharedPreferences("gift_showcase_cache", Context.MODE_PRIVATE)
    }
    // Start from the cached showcase, then refresh it from the server.
    val data = remember(userId) {
        // A cached string that fails to decode becomes null, so the section starts hidden and
        // waits for the network result.
        mutableStateOf<GiftProfileShowcaseDto?>(
            cachePrefs.getString("u_$userId", null)?.let { raw ->
                runCatching { giftShowcaseJson.decodeFromString<GiftProfileShowcaseDto>(raw) }.getOrNull()
            },
        )
    }
    // Holds the gift whose preview dialog is open; null means no dialog.
    val previewGift = remember { mutableStateOf<UserGiftDto?>(null) }
    LaunchedEffect(userId) {
        val fresh = runCatching { api.giftProfileShowcase(userId) }.getOrNull()
        // A failed refresh leaves the cached value in place, so the last strip that loaded stays
        // visible when the request fails.
        if (fresh != null) {
            data.value = fresh
            // Encoding or saving errors are ignored; the on-screen state is already updated, and
            // apply() writes the preference in the background.
            runCatching {
                cachePrefs.edit().putString("u_$userId", giftShowcaseJson.encodeToString(fresh)).apply()
            }
        }
    }
    val d = data.value
    val gifts = d?.gifts.orEmpty()
    // The same gates as the block section: no data, canView false or no gifts means nothing is
    // drawn.
    if (d == null || !d.canView || gifts.isEmpty()) return

    // The dialog is composed only while a gift is selected; onDismiss clears the selection, which
    // removes it.
    previewGift.value?.let { gift ->
        val info = gift.toGiftInfo()
        GiftPreviewDialog(
            info = info,
            isMine = isMine,
            fromUsername = gift.sender?.displayName,
            onDismiss = { previewGift.value = null },
        )
    }

    val shape = RoundedCornerShape(20.dp)
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 8.dp)
            .clip(shape)
            .background(
                Brush.linearGradient(
                    listOf(
                        Color.White.copy(alpha = 0.11f),
                        Color.White.copy(alpha = 0.04f),
                    ),
                ),
            )
            .border(1.dp, Color.White.copy(alpha = 0.16f), shape)
            .padding(14.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("Подарки", fontSize = 16.sp, fontWeight = FontWeight.Bold)
            // The server's count is used when present, otherwise the number of gifts loaded; for
            // example, count = 25 with 8 gifts returned shows "Все (25)".
            Text(
                "Все (${d.count ?: gifts.size})",
                color = brandAccent,
                fontSize = 14.sp,
                modifier = Modifier.clickable(onClick = onOpenAll),
            )
        }
        Spacer(Modifier.height(10.dp))
        Row(
            modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            gifts.forEach { gift ->
                val accentColor = runCatching {
                    Color(android.graphics.Color.parseColor(gift.accent.ifBlank { "#A855F7" }))
                }.getOrDefault(brandAccent)
                val info = gift.toGiftInfo()
                val isCollectible = info.isCollectible
                val giftShape = RoundedCornerShape(16.dp)
                Box(
                    modifier = Modifier
                        .widthIn(min = 100.dp)
                        .clip(giftShape)
                        .background(accentColor.copy(alpha = 0.14f))
                        .border(
                            if (isCollectible || gift.isPinned) 1.5.dp else 1.dp,
                            giftCollectibleBorderColor(isCollectible, gift.isPinned, accentColor),
                            giftShape,
                        )
                        .clickable { previewGift.value = gift },
                ) {
                    if (isCollectible) {
                        // The ribbon sits in the top-end corner of the Box, above the tile's
                        // content.
                        GiftCollectibleRibbon(
                            true,
                            modifier = Modifier
                                .align(Alignment.TopEnd)
                                .padding(top = 5.dp, end = 5.dp),
                        )
                    }
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(
                                start = 14.dp,
                                top = if (isCollectible) 22.dp else 12.dp,
                                end = 14.dp,
                                bottom = 12.dp,
                            ),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        GiftAnimIcon(
                            animUrl = info.animUrl,
                            emojiFallback = gift.emoji.ifBlank { "🎁" },
                            size = 48.dp,
                        )
                        Spacer(Modifier.height(6.dp))
                        Text(
                            info.cleanTitle,
                            fontSize = 11.sp,
                            fontWeight = if (gift.isPinned || isCollectible) {
                                FontWeight.SemiBold
                            } else {
                                FontWeight.Normal
                            },
                            maxLines = 1,
                        )
                        // The edition line appears only when toGiftInfo gives a label; otherwise
                        // the tile ends with the title.
                        info.editionLabel?.let { ed ->
                            Text(
                                ed,
                                fontSize = 10.sp,
                                color = Color(0xFFFBBF24),
                                fontWeight = FontWeight.ExtraBold,
                                maxLines = 1,
                            )
                        }
                    }
                }
            }
        }
    }
}
