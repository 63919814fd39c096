/*
 * Renders the cosmetics part of the profile settings accordion as a run of children in the
 * caller's column. It shows the name-colour row, a two-tile picker that switches the shop between
 * the "free" and "star" modes, a hint that only appears in "star" mode, and the row for choosing
 * no pack. Every state holder is owned by the caller and only passed through here. The colour row
 * and the no-pack row get their callbacks from profileCosmeticsColorChange and
 * profileCosmeticsNoneSelect, which receive the full set of profile fields along with the view
 * model and context.
 */
package com.wellalix.app.ui.settings

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.wellalix.app.ui.auth.AuthViewModel
import com.wellalix.app.ui.theme.ProfileStyle

/**
 * Being a ColumnScope extension means every emitted child stacks vertically in the caller's
 * Column, so this must be called from inside one. Reads of nameColor, cosmeticShopMode,
 * displayName, avatarUrl, avatarFrame and namePlate recompose this block when those states change.
 */
@Composable
internal fun ColumnScope.ProfileCosmeticAccordionContent(
    nameColor: MutableState<String>,
    cosmeticsTouched: MutableState<Boolean>,
    error: MutableState<String>,
    saved: MutableState<Boolean>,
    authViewModel: AuthViewModel,
    saving: MutableState<Boolean>,
    displayName: MutableState<String>,
    username: MutableState<String>,
    bio: MutableState<String>,
    statusText: MutableState<String>,
    phone: MutableState<String>,
    avatarUrl: MutableState<String>,
    statusEmojiUrl: MutableState<String>,
    avatarFrame: MutableState<String>,
    namePlate: MutableState<String>,
    profileLayout: MutableState<String>,
    context: Context,
    cosmeticShopMode: MutableState<String>,
) {
    // The row shows the current value of nameColor as the selected hex. Its change handler is
    // built on each recomposition from the same state holders and services that the no-pack
    // handler below receives.
    ProfileCosmeticsColorRow(
        selectedHex = nameColor.value,
        onColorChange = profileCosmeticsColorChange(
            nameColor = nameColor,
            cosmeticsTouched = cosmeticsTouched,
            error = error,
            saved = saved,
            authViewModel = authViewModel,
            saving = saving,
            displayName = displayName,
            username = username,
            bio = bio,
            statusText = statusText,
            phone = phone,
            avatarUrl = avatarUrl,
            statusEmojiUrl = statusEmojiUrl,
            avatarFrame = avatarFrame,
            namePlate = namePlate,
            profileLayout = profileLayout,
            context = context
        )
    )
    // Fixed 14.dp gaps separate the three sections; the hint shown in "star" mode adds its own
    // 10.dp gap on top.
    Spacer(Modifier.height(14.dp))
    // Shop mode picker: free and premium cosmetics
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top
    ) {
        // Each Triple holds the mode key written into cosmeticShopMode, followed by the tile's
        // title and subtitle. Destructuring in forEach emits one tile per entry, in list order, so
        // "free" is on the left and "star" is on the right.
        listOf(
            Triple("free", "Бесплатные", "Мемы · авто · аниме"),
            Triple("star", "Премиум", "Disney · Marvel · Ice ★")
        ).forEach { (key, title, subtitle) ->
            val selected = cosmeticShopMode.value == key
            // Any key other than "free" gets the second, premium styling. If cosmeticShopMode
            // holds a value that matches neither key, neither tile is highlighted.
            val isFree = key == "free"
            // The click lambda is remembered per key, so each tile keeps the same instance across
            // recompositions instead of getting a fresh closure every time. Clicking the tile that
            // is already selected writes the same value again.
            val onClick = remember(key) { { cosmeticShopMode.value = key } }
            // Both tiles use weight(1f) inside a Row spaced by 12.dp, so they split the width
            // equally. heightIn(min = 72.dp) lets a tile grow taller but never shorter. Clipping
            // comes before background, border and clickable so the fill, the outline and the
            // ripple all follow the 18.dp rounded shape.
            Row(
                modifier = Modifier
                    .weight(1f)
                    .heightIn(min = 72.dp)
                    .clip(RoundedCornerShape(18.dp))
                    .background(
                        if (selected && isFree) {
                            // Background has three cases: selected free, selected premium, and
                            // unselected. The unselected case uses a faint white gradient whose
                            // alpha fades from 0.1 to 0.03.
                            Brush.linearGradient(listOf(Color(0x4738BDF8), Color(0x516366F1)))
                        } else if (selected) {
                            Brush.linearGradient(listOf(Color(0x57FBBF24), Color(0x66A855F7)))
                        } else {
                            Brush.linearGradient(
                                listOf(Color.White.copy(alpha = 0.1f), Color.White.copy(alpha = 0.03f))
                            )
                        }
                    )
                    .border(
                        1.dp,
                        if (selected && isFree) {
                            // The 1.dp border follows the same three cases as the background,
                            // which keeps a tile's outline and fill in step.
                            Color(0xFF38BDF8).copy(alpha = 0.55f)
                        } else if (selected) {
                            Color(0xFFFBBF24).copy(alpha = 0.5f)
                        } else {
                            Color.White.copy(alpha = 0.1f)
                        },
                        RoundedCornerShape(18.dp)
                    )
                    .clickable(onClick = onClick)
                    .padding(horizontal = 12.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // The 44.dp icon badge depends only on isFree and not on selection, so it looks
                // the same whether or not its tile is selected.
                Box(
                    modifier = Modifier
                        .size(44.dp)
                        .clip(RoundedCornerShape(14.dp))
                        .background(
                            if (isFree) {
                                Brush.linearGradient(listOf(Color(0xFF38BDF8), Color(0xFF6366F1)))
                            } else {
                                Brush.linearGradient(listOf(Color(0xFFFBBF24), Color(0xFFA855F7)))
                            }
                        ),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = if (isFree) "＋" else "★",
                        fontSize = 20.sp,
                        fontWeight = FontWeight.Bold,
                        color = Color.White
                    )
                }
                // weight(1f) gives the text column whatever width is left after the badge and the
                // 10.dp spacing.
                Column(Modifier.weight(1f)) {
                    Text(
                        text = title,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.ExtraBold,
                        color = if (selected) Color.White else Color.White.copy(alpha = 0.78f)
                    )
                    // The subtitle alpha is 0.78 when the tile is selected and 0.55 otherwise.
                    // maxLines = 1 keeps it on one line.
                    Text(
                        text = subtitle,
                        fontSize = 10.sp,
                        fontWeight = FontWeight.SemiBold,
                        color = Color.White.copy(
                            alpha = 0.55f.let { if (selected) 0.78f else it }),
                        maxLines = 1
                    )
                }
            }
        }
    }
    // The note appears only while the mode is exactly "star". In "free" mode, or with an unknown
    // value, nothing is inserted and the next spacer follows straight after the picker.
    if (cosmeticShopMode.value == "star") {
        Spacer(Modifier.height(10.dp))
        Text(
            text = "Конструктор: рамку и плашку выбираешь отдельно · купил — навсегда",
            fontSize = 12.sp,
            color = Color.White.copy(alpha = 0.55f)
        )
    }
    Spacer(Modifier.height(14.dp))
    // The no-pack row gets its highlighted state from ProfileStyle.isPackSelected. It is given a
    // StylePack whose id, frame and plate are empty, along with the current avatarFrame and
    // namePlate values. The check is recomputed whenever either of those states changes.
    ProfileCosmeticsNonePackRow(
        displayName = displayName.value,
        avatarUrl = avatarUrl.value,
        nonePickerSelected = ProfileStyle.isPackSelected(
            ProfileStyle.StylePack(
                id = "",
                name = "Без оформления",
                frame = "",
                plate = "",
                preview = false
            ),
            avatarFrame.value,
            namePlate.value,
        ),
        onNoneSelect = profileCosmeticsNoneSelect(
            displayName = displayName,
            username = username,
            bio = bio,
            statusText = statusText,
            phone = phone,
            avatarUrl = avatarUrl,
            statusEmojiUrl = statusEmojiUrl,
            avatarFrame = avatarFrame,
            namePlate = namePlate,
            nameColor = nameColor,
            cosmeticsTouched = cosmeticsTouched,
            error = error,
            saved = saved,
            authViewModel = authViewModel,
            saving = saving,
            profileLayout = profileLayout,
            context = context,
        )
    )
}
