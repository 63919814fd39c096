/*
 * Renders an update card for one app version by combining its changelog with the current download
 * state. The card holds an icon, a title and summary, a primary action button and, unless the
 * update is forced, a close button. Tapping the card toggles an animated, scrollable panel that
 * lists the lines produced by parseChangelogLines. The primary button calls onDownload, except in
 * the Ready state, where it calls onInstall when one is supplied.
 */
package com.wellalix.app.ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Download
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.wellalix.app.data.model.AppVersionDto
import com.wellalix.app.ui.theme.QchatBlue
import com.wellalix.app.ui.theme.QchatText
import com.wellalix.app.ui.theme.QchatTextSecondary
import com.wellalix.app.update.UpdateDownloadUiState

/**
 * Şeffaf mavimsi gradient kart; dokununca değişiklik notları açılır.
 * İndir → indiriliyor → Yükle aynı kartta.
 */
@Composable
fun ApkUpdateTorpedoBanner(
    dto: AppVersionDto,
    state: UpdateDownloadUiState,
    onDownload: () -> Unit,
    onDismiss: () -> Unit,
    onInstall: (() -> Unit)? = null,
    belowTopBar: Boolean = false,
    modifier: Modifier = Modifier,
) {
    // Keyed on versionCode so that a newly offered version starts collapsed instead of inheriting
    // the previous card's expanded state.
    var expanded by remember(dto.versionCode) { mutableStateOf(false) }
    // Keying on changelog avoids reparsing on every recomposition, such as each progress update
    // while a download runs.
    val bulletLines = remember(dto.changelog) { parseChangelogLines(dto.changelog) }
    // When parsing yields no lines, the expanded panel still has content: the version name
    // followed by an empty second entry.
    val previewLines = if (bulletLines.isEmpty()) listOf("${dto.versionName}", "") else bulletLines
    // The summary joins at most the first two parsed lines with newlines; with five lines, only
    // the first and second appear under the title.
    val summaryText = if (bulletLines.isNotEmpty()) {
        bulletLines.take(2).joinToString("\n")
    } else {
        "${dto.versionName}"
    }

    // State is matched by type, so at most one of these flags is true, and any other state leaves
    // all three false.
    val isDownloading = state is UpdateDownloadUiState.Downloading
    val isPaused = state is UpdateDownloadUiState.Paused
    val isReady = state is UpdateDownloadUiState.Ready
    // Progress comes from Downloading or Paused, Ready counts as complete at 100, and every other
    // state is 0.
    val progress = when (state) {
        is UpdateDownloadUiState.Downloading -> state.progress
        is UpdateDownloadUiState.Paused -> state.progress
        is UpdateDownloadUiState.Ready -> 100
        else -> 0
    }
    // Only the Downloading branch puts a value, the progress number, into the button label; each
    // other state has its own branch.
    val primaryLabel = when {
        isReady -> ""
        isDownloading -> "$progress"
        isPaused -> ""
        else -> ""
    }
    // A forced update hides the close button, so the card cannot be dismissed from here.
    val showDismiss = !dto.forceUpdate

    // Below a top bar the status bar inset is skipped and the vertical padding drops from 8 to 6
    // dp, because the bar above already clears the status area.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .then(if (!belowTopBar) Modifier.statusBarsPadding() else Modifier)
            .padding(horizontal = 12.dp, vertical = if (belowTopBar) 6.dp else 8.dp),
    ) {
        // Clipping before the background keeps the gradient inside the 20 dp corners, and
        // clickable sits before the inner padding so the whole card, padding included, toggles
        // expansion.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(20.dp))
                .background(
                    Brush.linearGradient(
                        listOf(
                            Color(0xFF1A2836).copy(alpha = 0.96f),
                            Color(0xFF152030).copy(alpha = 0.94f),
                            Color(0xFF0F3A5C).copy(alpha = 0.92f),
                        ),
                    ),
                )
                .border(1.dp, Color.White.copy(alpha = 0.14f), RoundedCornerShape(20.dp))
                .clickable { expanded = !expanded }
                .padding(12.dp),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(
                    modifier = Modifier
                        .size(40.dp)
                        .clip(CircleShape)
                        .background(QchatBlue.copy(alpha = 0.22f)),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        Icons.Filled.Download,
                        contentDescription = null,
                        tint = QchatBlue,
                        modifier = Modifier.size(22.dp),
                    )
                }
                Spacer(Modifier.width(10.dp))
                // weight(1f) gives the text column only the width left after the icon, button and
                // close button, so long text is ellipsized instead of pushing the button off the
                // row.
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = "",
                        color = QchatText,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    // Collapsed, the summary shows up to two lines; expanded, it is cut to one
                    // line because the full list appears in the panel below.
                    Text(
                        text = summaryText,
                        color = QchatTextSecondary,
                        fontSize = 12.5.sp,
                        lineHeight = 16.sp,
                        maxLines = if (expanded) 1 else 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                Spacer(Modifier.width(8.dp))
                // This clickable is nested inside the card's clickable, and the inner handler
                // takes the tap, so pressing the button does not also toggle expansion.
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(14.dp))
                        .background(QchatBlue)
                        .clickable {
                            // In Ready, install is preferred; without an onInstall callback the
                            // tap falls back to onDownload.
                            if (isReady) {
                                if (onInstall != null) onInstall() else onDownload()
                            } else {
                                // Downloading and Paused also land here, so the caller decides
                                // what a tap means in those states.
                                onDownload()
                            }
                        }
                        .padding(horizontal = 14.dp, vertical = 10.dp),
                ) {
                    Text(
                        text = primaryLabel,
                        color = Color.White,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
                if (showDismiss) {
                    IconButton(onClick = onDismiss, modifier = Modifier.size(36.dp)) {
                        Icon(Icons.Filled.Close, null, tint = Color.White.copy(alpha = 0.55f))
                    }
                }
            }
            // Entering fades in over 180 ms while expanding over 220 ms; exiting uses shorter 140
            // ms and 180 ms timings.
            AnimatedVisibility(
                visible = expanded,
                enter = fadeIn(tween(180)) + expandVertically(tween(220)),
                exit = fadeOut(tween(140)) + shrinkVertically(tween(180)),
            ) {
                // The 180 dp height cap combined with verticalScroll keeps a long list, up to
                // twelve lines, scrolling inside the card instead of growing it.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 10.dp)
                        .heightIn(max = 180.dp)
                        .verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    // Each line becomes its own Text, separated by the 4 dp spacing set on this
                    // column.
                    previewLines.forEach { line ->
                        Text(
                            text = "$line",
                            color = QchatText.copy(alpha = 0.92f),
                            fontSize = 13.sp,
                            lineHeight = 18.sp,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Turns raw changelog text into display lines: each piece is trimmed on both ends, blank pieces
 * are dropped, and at most the first twelve survive.
 */
private fun parseChangelogLines(raw: String): List<String> {
    // The limit is applied after filtering, so blank pieces never use up any of the twelve slots.
    return raw.replace("", "\n")
        .split(*charArrayOf())
        .map { it.trim().trimStart(*charArrayOf()) }
        .filter { it.isNotBlank() }
        .take(12)
}
