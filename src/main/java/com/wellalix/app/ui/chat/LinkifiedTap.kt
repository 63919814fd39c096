/*
 * Turns a tap on message text into an action. The tap position is mapped to a character offset
 * through the last recorded layout, then annotations at that offset are checked in a fixed order:
 * spoiler, then link, then mention. In selection mode, before any layout is recorded, or when
 * nothing matches, the plain tap callback runs instead.
 */
package com.wellalix.app.ui.chat

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextLayoutResult

/** Тап: спойлер → раскрыть/скрыть; ссылка → onLinkClick; @ник → onMentionClick; иначе — обычный тап. */
internal class LinkifiedTap(
    private val selectionMode: Boolean,
    private val latestPlain: State<(() -> Unit)?>,
    private val annotated: AnnotatedString,
    private val layoutResult: MutableState<TextLayoutResult?>,
    private val openSpoilers: MutableState<Set<String>>,
    private val onLinkClick: (String) -> Unit,
    private val onMentionClick: ((String) -> Unit)?
) : (Offset) -> Unit {
    override fun invoke(offset: Offset) {
        if (selectionMode) { latestPlain.value?.invoke(); return }
        val layout = layoutResult.value
        if (layout != null) {
            val pos = layout.getOffsetForPosition(offset)
            annotated.getStringAnnotations("SPOILER", pos, pos).firstOrNull()?.let {
                // Toggles the spoiler id: present means removed, absent means added; assigning a
                // new set lets readers of the state see the change.
                openSpoilers.value =
                    if (openSpoilers.value.contains(it.item)) openSpoilers.value - it.item
                    else openSpoilers.value + it.item
                return
            }
            annotated.getStringAnnotations("URL", pos, pos).firstOrNull()?.let { onLinkClick(it.item); return }
            // A mention tap is consumed even when onMentionClick is null, so the plain tap does
            // not run.
            annotated.getStringAnnotations("MENTION", pos, pos).firstOrNull()?.let { onMentionClick?.invoke(it.item); return }
        }
        latestPlain.value?.invoke()
    }
}
