/*
 * Renders one moderation report as a rounded card in a lazy list, showing the report id, target
 * type and name, the reason, an optional message snapshot, and the reporter with the creation
 * time. The action buttons get their click handlers from helper factories, all of which share the
 * same scope, api and toast callback. Closing the report also gets onReload. Ban and mute appear
 * only when a positive user id can be derived from the report. The open handler is memoized, while
 * the other handlers are rebuilt on every recomposition.
 */
package com.wellalix.app.ui.moderator

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

import com.wellalix.app.data.api.QchatApi
import com.wellalix.app.data.model.ModReportDto
import com.wellalix.app.ui.util.QchatTime

import kotlinx.coroutines.CoroutineScope

@Composable
internal fun LazyItemScope.ModeratorReportItem(
    dto: ModReportDto,
    onOpenUser: (Long, String) -> Unit,
    onOpenChat: (Long, String, Long, String) -> Unit,
    toast: (String) -> Unit,
    scope: CoroutineScope,
    api: QchatApi,
    onReload: () -> Unit,
) {
    val preview = dto.messagePreview
    // User to ban or mute: the reported user itself, or the sender of the reported message.
    val targetUserCandidate =
        when {
            dto.targetType == "user" -> dto.targetId
            // A reported message with no sender id falls back to 0, which hides ban and mute
            // below.
            preview != null -> preview.senderId ?: 0L
            else -> 0L
        }
    Column(
        modifier =
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(16.dp))
                .background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.35f))
                .padding(12.dp),
    ) {
        // Falls back to the numeric id when the name is null or blank, so a name of " " with id 42
        // shows "42".
        val namePart =
            dto.targetName
                ?.takeIf { it.isNotBlank() }
                ?: dto.targetId.toString()
        val targetLine = dto.targetType
        Text("#${dto.id} · $targetLine → $namePart")
        // A blank reason is replaced by a fixed placeholder so the line is never empty.
        Text(dto.reason.ifBlank { "Без причины" })
        // Prefers a non-blank snippet and otherwise uses the full body. With no preview, this is
        // null and nothing is shown.
        val snapshot =
            preview
                ?.snippet
                ?.takeIf { it.isNotBlank() }
                ?: preview?.body
        if (!snapshot.isNullOrBlank()) {
            Text(
                snapshot,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // A blank reporter name falls back to the reporter's numeric id.
        Text(
            "от ${dto.reporterName.ifBlank { dto.reporterId.toString() }} · ${QchatTime.formatSession(dto.createdAt)}",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelMedium,
        )
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            TextButton(
                onClick =
                    resolveReportAction(scope, api, dto, toast, onReload),
            ) { Text("Закрыть") }
            // The positive check excludes the 0 fallback as well as any non-positive target id.
            if (targetUserCandidate > 0) {
                TextButton(
                    onClick =
                        banReportAction(scope, api, targetUserCandidate, toast),
                ) { Text("Бан") }
                TextButton(
                    onClick =
                        muteReportAction(scope, api, targetUserCandidate, toast),
                ) { Text("Мут") }
            }
            // The handler is kept across recompositions and rebuilt only when one of these keys
            // changes.
            val openResolver =
                remember(
                    dto,
                    onOpenUser,
                    preview,
                    onOpenChat,
                    toast,
                ) {
                    openReportTargetAction(dto, onOpenUser, preview, onOpenChat, toast)
                }
            TextButton(onClick = openResolver) { Text("Открыть") }
        }
    }
}
