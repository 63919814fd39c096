/*
 * Shows a floating card at the top of a Box with a label and a progress bar for a media save,
 * driven entirely by the shared state in MediaSaveOverlayHost. The card is shown while that state
 * is non-null and not minimized, and it fades and slides in and out as this changes. The arrow
 * button hands control back to the host by calling its minimize method.
 */
package com.wellalix.app.media

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex

/**
 * Оверлей прогресса сохранения файла; состояние берётся из [MediaSaveOverlayHost].
 */
@Composable
fun BoxScope.MediaSaveGlassOverlay() {
    val state by MediaSaveOverlayHost.state
    // Visibility needs a state whose minimized flag is not true, so a null state and a minimized
    // one both hide the card.
    val visible = state != null && state?.minimized != true

    // The BoxScope receiver allows align to pin the card to the top center, and zIndex 1000 draws
    // it above sibling content in the same Box.
    AnimatedVisibility(
        visible = visible,
        modifier = Modifier
            .align(Alignment.TopCenter)
            .statusBarsPadding()
            .padding(start = 16.dp, top = 52.dp, end = 16.dp)
            .zIndex(1000f),
        enter = fadeIn() + slideInVertically { -it / 2 },
        exit = fadeOut() + slideOutVertically { -it / 2 },
    ) {
        // AnimatedVisibility keeps composing its content while the exit animation runs, and the
        // state may already be null by then, so this returns early instead of dereferencing it.
        val s = state ?: return@AnimatedVisibility
        Box(
            modifier = Modifier.widthIn(max = 300.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            // The card width is capped at 300dp by the Box above, so a long label is cut to one
            // line rather than widening it.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(18.dp))
                    .background(Color(0xE6121A28))
                    .padding(start = 14.dp, top = 10.dp, end = 2.dp, bottom = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // With weight 1f the text column takes the width left over after the icon button.
                Column(Modifier.weight(1f)) {
                    Text(
                        text = s.label,
                        color = Color.White,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 1,
                    )
                    Spacer(Modifier.height(8.dp))
                    // An indeterminate save shows a continuously animated bar and no percentage
                    // text.
                    if (s.indeterminate) {
                        LinearProgressIndicator(
                            modifier = Modifier.fillMaxWidth(),
                            color = Color(0xFF5EB3FF),
                            trackColor = Color.White.copy(alpha = 0.18f),
                        )
                    } else {
                        // Progress is read as a percent, so a value of 45 fills 0.45 of the bar
                        // and is shown as the text 45%.
                        LinearProgressIndicator(
                            progress = { s.progress / 100f },
                            modifier = Modifier.fillMaxWidth(),
                            color = Color(0xFF5EB3FF),
                            trackColor = Color.White.copy(alpha = 0.18f),
                        )
                        Spacer(Modifier.height(4.dp))
                        Text(
                            text = "${s.progress}%",
                            color = Color.White.copy(alpha = 0.72f),
                            fontSize = 12.sp,
                        )
                    }
                }
                // This calls minimize on the host, and the card stays shown only while the state's
                // minimized flag is not true.
                IconButton(
                    onClick = { MediaSaveOverlayHost.minimize() },
                ) {
                    Icon(
                        imageVector = Icons.Filled.KeyboardArrowUp,
                        contentDescription = null,
                        tint = Color.White,
                    )
                }
            }
        }
    }
}
