/*
 * Draws one settings row for the emoji status: a preview or placeholder icon, two lines of text
 * and, when an emoji is set, a button that clears it. Each branch reads the same statusEmojiUrl
 * state and treats null and blank strings alike as no emoji, so writing that state redraws the
 * whole row. The error and saved states are not shown here. They are only handed to
 * ClearEmojiStatusAction, so clearing the emoji also resets them.
 */
package com.wellalix.app.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.EmojiEmotions
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.wellalix.app.ui.components.resolveMediaUrl
import com.wellalix.app.ui.theme.brandAccent

/**
 * This is an extension on ColumnScope, so callers must place it inside a Column.
 */
@Composable
internal fun ColumnScope.EmojiStatusContent(
    statusEmojiUrl: MutableState<String?>,
    error: MutableState<String>,
    saved: MutableState<Boolean>
) {
    Row(
        Modifier.padding(horizontal = 14.dp, vertical = 12.dp),
        Arrangement.Start,
        Alignment.CenterVertically
    ) {
        if (!statusEmojiUrl.value.isNullOrBlank()) {
            // The stored value goes through resolveMediaUrl before loading, and the image is
            // fitted into a 36 dp square rather than cropped.
            AsyncImage(
                resolveMediaUrl(statusEmojiUrl.value),
                "Эмодзи-статус",
                Modifier.size(36.dp),
                contentScale = ContentScale.Fit
            )
        } else {
            Icon(
                Icons.Default.EmojiEmotions,
                null,
                Modifier.size(28.dp),
                tint = brandAccent
            )
        }
        Spacer(Modifier.width(12.dp))
        // Weight 1 gives the text column all the width left by the icon, the spacer and the
        // optional button, which pushes the button to the end of the row.
        Column(Modifier.weight(1f), Arrangement.Top, Alignment.Start) {
            Text(
                if (!statusEmojiUrl.value.isNullOrBlank()) {
                    "Смайл выбран"
                } else {
                    "Выбрать смайл"
                },
                fontWeight = FontWeight.SemiBold,
                fontSize = 15.sp
            )
            Text(
                if (!statusEmojiUrl.value.isNullOrBlank()) {
                    "Нажмите, чтобы сменить или убрать"
                } else {
                    "Эмодзи рядом с именем в чатах"
                },
                fontSize = 12.sp,
                color = MaterialTheme.colorScheme.secondary
            )
        }
        if (!statusEmojiUrl.value.isNullOrBlank()) {
            TextButton(
                onClick = remember(statusEmojiUrl) {
                    ClearEmojiStatusAction(
                        statusEmojiUrl,
                        error,
                        saved
                    )
                }
            ) {
                Text("Убрать")
            }
        }
    }
}
