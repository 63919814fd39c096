/*
 * Renders a card under a chat message that lets the user download its media attachment and follow
 * the transfer. The card is driven entirely by the transfer state that MediaDownloadManager
 * publishes for one key. MediaDownloadControls builds that key from the message id, subscribes to
 * the state for it and picks a layout from the status. Each button passes the same key back to the
 * manager through start, pause, resume or cancel, and the card redraws when a new state arrives.
 * Opening a finished file is left to the caller through onOpen, and CompactDownloadSpinner is a
 * separate small indeterminate indicator.
 */
package com.wellalix.app.ui.components

import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.FolderOpen
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.wellalix.app.media.MediaDownloadManager
import com.wellalix.app.media.MediaTransferStatus

/**
 * Holds no state of its own, so two cards built for the same messageId show and control the same
 * transfer. mediaUrl and fileName are only forwarded to start and resume. onOpen receives the
 * local path of a completed download.
 */
@Composable
fun MediaDownloadControls(
    messageId: Long,
    mediaUrl: String,
    fileName: String,
    textColor: Color,
    accent: Color,
    downloadManager: MediaDownloadManager,
    onOpen: (String) -> Unit,
    modifier: Modifier = Modifier
) {
    // One key per message: messageId 42 gives msg_42. Every manager call below must use this same
    // key, or a button would act on a different transfer than the one displayed.
    val key = "msg_$messageId"
    // collectAsState without an initial value requires a StateFlow. The current state is therefore
    // read at once, and each new emission recomposes this card.
    val state by downloadManager.observe(key).collectAsState()

    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        color = accent.copy(alpha = 0.12f)
    ) {
        Column(modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp)) {
            // A blank file name is replaced by a fixed label, and a long name is cut to two lines
            // with an ellipsis.
            Text(
                text = fileName.ifBlank { "Файл" },
                color = textColor,
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
            Spacer(Modifier.height(6.dp))
            when (state.status) {
                // A cancelled transfer gets the same start button as one never begun, not a
                // resume.
                MediaTransferStatus.Idle, MediaTransferStatus.Cancelled -> {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        IconButton(onClick = { downloadManager.start(key, mediaUrl, fileName) }, modifier = Modifier.size(36.dp)) {
                            Icon(Icons.Default.Download, contentDescription = "Скачать", tint = accent)
                        }
                        Text("Скачать", color = textColor.copy(alpha = 0.85f), fontSize = 13.sp)
                    }
                }
                MediaTransferStatus.Queued, MediaTransferStatus.Downloading -> {
                    // Progress is a whole percentage. At 0 the label leaves the number out, so a
                    // queued transfer does not read 0%.
                    Text(
                        text = if (state.progress > 0) "Загрузка… ${state.progress}%" else "Загрузка…",
                        color = textColor.copy(alpha = 0.85f),
                        fontSize = 13.sp
                    )
                    Spacer(Modifier.height(6.dp))
                    LinearProgressIndicator(
                        progress = { (state.progress / 100f).coerceIn(0f, 1f) },
                        modifier = Modifier.fillMaxWidth(),
                        color = accent
                    )
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.End,
                        verticalAlignment = Alignment.Top
                    ) {
                        IconButton(onClick = { downloadManager.pause(key) }) {
                            Icon(Icons.Default.Pause, contentDescription = "Пауза", tint = accent)
                        }
                        IconButton(onClick = { downloadManager.cancel(key) }) {
                            Icon(Icons.Default.Close, contentDescription = "Отмена", tint = textColor.copy(alpha = 0.7f))
                        }
                    }
                }
                MediaTransferStatus.Paused -> {
                    Text(
                        text = "Пауза" + if (state.progress > 0) " · ${state.progress}%" else "",
                        color = textColor.copy(alpha = 0.85f),
                        fontSize = 13.sp
                    )
                    // With no progress yet, the bar is left out and only the label and buttons are
                    // shown.
                    if (state.progress > 0) {
                        Spacer(Modifier.height(6.dp))
                        LinearProgressIndicator(
                            progress = { state.progress / 100f },
                            modifier = Modifier.fillMaxWidth(),
                            color = accent
                        )
                    }
                    Row(verticalAlignment = Alignment.Top) {
                        // Resume is given the URL and name as well as the key, the same arguments
                        // start takes.
                        IconButton(onClick = { downloadManager.resume(key, mediaUrl, fileName) }) {
                            Icon(Icons.Default.PlayArrow, contentDescription = "Продолжить", tint = accent)
                        }
                        // The row aligns its children to the top, so this label is centred on its
                        // own to line up with the icon buttons.
                        Text("Продолжить", modifier = Modifier.align(Alignment.CenterVertically), color = textColor.copy(alpha = 0.85f), fontSize = 13.sp)
                        Spacer(modifier = Modifier.width(8.dp))
                        IconButton(onClick = { downloadManager.cancel(key) }) {
                            Icon(Icons.Default.Close, contentDescription = "Отмена", tint = textColor.copy(alpha = 0.7f))
                        }
                    }
                }
                MediaTransferStatus.Completed -> {
                    // localPath can be null even for a completed transfer. In that case the open
                    // button stays visible but disabled.
                    val path = state.localPath
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        IconButton(
                            onClick = {
                                val p = path
                                if (p != null) onOpen(p)
                            },
                            enabled = path != null,
                            modifier = Modifier.size(36.dp)
                        ) {
                            Icon(Icons.Default.FolderOpen, contentDescription = "Открыть", tint = accent)
                        }
                        Text("Открыть", color = textColor.copy(alpha = 0.85f), fontSize = 13.sp)
                        // The weighted spacer takes the free width, pushing the re-download button
                        // to the far end of the row.
                        Spacer(Modifier.weight(1f))
                        // Re-download calls start with the same key, just as the first download
                        // did.
                        IconButton(onClick = { downloadManager.start(key, mediaUrl, fileName) }) {
                            Icon(Icons.Default.Download, contentDescription = "Скачать снова", tint = accent.copy(alpha = 0.7f))
                        }
                    }
                }
                MediaTransferStatus.Error -> {
                    // The manager's error text is shown when present, otherwise a generic label.
                    Text(
                        text = state.errorMessage ?: "Ошибка",
                        color = textColor.copy(alpha = 0.85f),
                        fontSize = 12.sp
                    )
                    Spacer(Modifier.height(4.dp))
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Retry uses start, the same call as a first download, rather than resume.
                        IconButton(onClick = { downloadManager.start(key, mediaUrl, fileName) }) {
                            Icon(Icons.Default.Download, contentDescription = "Повтор", tint = accent)
                        }
                        Text("Повторить", color = textColor.copy(alpha = 0.85f), fontSize = 13.sp)
                    }
                }
                else -> {}
            }
        }
    }
}

/**
 * Fixed 18dp spinner with a 2dp stroke. It is given no progress value, so it spins indeterminately
 * in the accent colour.
 */
@Composable
fun CompactDownloadSpinner(accent: Color) {
    CircularProgressIndicator(
        modifier = Modifier.size(18.dp),
        strokeWidth = 2.dp,
        color = accent
    )
}
