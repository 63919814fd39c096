package com.wellalix.app.ui.chat

import com.wellalix.app.ui.favorites.exitSelectMode
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.SystemClock
import android.view.ViewConfiguration
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.Modifier
import java.time.Instant
import java.time.temporal.ChronoUnit
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableLongState
import com.wellalix.app.data.model.MessageDto
import com.wellalix.app.ui.util.QchatTime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

/**
 * Press-and-hold gesture: hold-to-record / tap-to-toggle / slide-to-cancel /
 * slide-up-to-lock, handled as one continuous pointer sequence.
 *
 *  - Down: wait up to [armMs] for the pointer to be released.
 *      * Released before [armMs] -> it was a tap -> [latestToggle].
 *      * Still held after [armMs] -> arm: [latestStart] once.
 *  - While held: slide-left past [cancelThresholdPx] -> cancel hint + follow
 *    (discard on release), slide-up past [lockThresholdPx] -> lock.
 *  - On release (or failure): cancel if cancelling, otherwise stop unless
 *    locked; the slide hint and offset are always reset.
 */
internal suspend fun AwaitPointerEventScope.awaitMessageInputGesture(
    armMs: Long,
    haptic: HapticFeedback,
    cancelThresholdPx: Float,
    lockThresholdPx: Float,
    slideOffsetPx: MutableFloatState,
    slideHint: MutableState<Boolean>,
    latestToggle: State<() -> Unit>,
    latestStart: State<() -> Boolean>,
    latestStop: State<() -> Unit>,
    latestCancel: State<() -> Unit>,
    latestLocked: State<(Boolean) -> Unit>,
) {
    var started = false
    var cancelling = false
    var locked = false
    try {
        // Also accepts a down that another handler already consumed.
        val down = awaitFirstDown(requireUnconsumed = false)
        down.consume()
        val downTime = System.currentTimeMillis()
        val startX = down.position.x
        val startY = down.position.y

        // --- arm: is this a quick tap, or a press-and-hold? -------------
        loop@ while (true) {
            // The window is measured from the down, not per wait: with armMs 300 and a move at 120
            // ms, the next wait is 180 ms.
            val remaining = armMs - (System.currentTimeMillis() - downTime)
            val ev = if (remaining <= 0L) null
                     else withTimeoutOrNull(remaining) { awaitPointerEvent() }
            if (ev == null) {               // held past the arm window
                // Only an accepted start counts; if it returns false, nothing is stopped or
                // cancelled later.
                started = latestStart.value()
                if (started) haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                break@loop
            }
            ev.changes.forEach { it.consume() }
            if (ev.changes.none { it.pressed }) { // short press -> TAP
                latestToggle.value()
                haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                return
            }
            // still pressed — keep arming
        }
        if (!started) return  // start refused -> nothing to finish

        // --- hold/drag: slide-left cancel, slide-up lock ----------------
        while (true) {
            val ev = awaitPointerEvent()
            val ch = ev.changes.firstOrNull() ?: break
            val dx = ch.position.x - startX
            val dy = ch.position.y - startY
            // follow the finger left
            slideOffsetPx.floatValue = dx.coerceAtMost(0f)

            // slide-UP -> lock
            if (!locked && dy <= -lockThresholdPx) {
                locked = true
                // Locking overrides a pending cancel, and the cancel check below is skipped from
                // then on, so release neither discards nor stops.
                cancelling = false
                slideHint.value = false
                latestLocked.value(true)
                haptic.performHapticFeedback(HapticFeedbackType.LongPress)
            }

            if (!locked) {
                // slide-left -> cancel (discard)
                cancelling = dx <= -cancelThresholdPx
                slideHint.value = cancelling
            }

            ch.consume()
            // Checked after the position is applied, so the last movement still counts.
            if (ev.changes.none { it.pressed }) break   // released
        }
    } finally {
        // Runs on release, on an empty event and on coroutine cancellation alike, so a started
        // recording always gets cancel or stop unless it was locked; a locked one is left running.
        if (started) {
            if (cancelling) {
                haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                latestCancel.value()
            } else if (!locked) {
                // released without locking -> stop
                haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                latestStop.value()
            }
        }
        // Reset on every exit, including a tap or a refused start.
        slideHint.value = false
        slideOffsetPx.floatValue = 0f
    }
}

// ---- ChatScreen's select mode: the flag, the selected ids and the arm time travel together ----

internal fun isSelectMode(selectMode: State<Boolean>): Boolean = selectMode.value

internal fun writeSelectMode(selectMode: MutableState<Boolean>, on: Boolean) {
    selectMode.value = on
}

internal fun readSelectedIds(selectedIds: State<Set<Long>>): Set<Long> = selectedIds.value

internal fun writeSelectedIds(selectedIds: MutableState<Set<Long>>, ids: Set<Long>) {
    selectedIds.value = ids
}

/** Taps before this moment (SystemClock.elapsedRealtime) leave the selection alone. */
internal fun readSelectArmUntilMs(selectArmUntilMs: MutableLongState): Long = selectArmUntilMs.longValue

internal fun readPendingIds(pendingIds: State<Set<Long>>): Set<Long> = pendingIds.value

internal fun readFailedIds(failedIds: State<Set<Long>>): Set<Long> = failedIds.value

internal fun writeSelectedForAction(selectedForAction: MutableState<MessageDto?>, msg: MessageDto?) {
    selectedForAction.value = msg
}

/** The note a tap on a pending or failed bubble shows while it is sent again. */
internal fun retrySnackbarBlock(snackbarHostState: SnackbarHostState): suspend CoroutineScope.() -> Unit = {
    snackbarHostState.showSnackbar("Повторная отправка…")
}

/**
 * Select mode starts with [id] alone; the action menu and the panels close. The release of the
 * press that started it must not toggle the selection again, hence the arm time.
 */
internal fun enterSelectMode(
    selectMode: MutableState<Boolean>,
    selectedIds: MutableState<Set<Long>>,
    selectArmUntilMs: MutableLongState,
    selectedForAction: MutableState<MessageDto?>,
    showEmoji: MutableState<Boolean>,
    showAttachMenu: MutableState<Boolean>,
    id: Long,
) {
    selectedForAction.value = null
    showEmoji.value = false
    showAttachMenu.value = false
    selectedIds.value = setOf(id)
    selectMode.value = true
    selectArmUntilMs.longValue = SystemClock.elapsedRealtime() + ViewConfiguration.getLongPressTimeout()
}

/** Adds or removes [id] once the arm time has passed; an empty selection ends select mode. */
internal fun toggleMessageSelect(
    selectArmUntilMs: MutableLongState,
    selectedIds: MutableState<Set<Long>>,
    selectMode: MutableState<Boolean>,
    id: Long,
) {
    if (SystemClock.elapsedRealtime() < selectArmUntilMs.longValue) return
    val cur = selectedIds.value
    selectedIds.value = if (id in cur) cur - id else cur + id
    if (selectedIds.value.isEmpty()) selectMode.value = false
}

/** The selected messages in list order (oldest first). */
internal fun selectedMessages(messages: State<List<MessageDto>>, selectedIds: State<Set<Long>>): List<MessageDto> {
    val ids = selectedIds.value
    return messages.value.filter { it.id in ids }
}

/** Copies the selected messages' texts (oldest first, one a line) to the clipboard and ends select mode. */
internal fun copySelectedMessages(
    scope: CoroutineScope,
    context: Context,
    messages: State<List<MessageDto>>,
    selectedIds: MutableState<Set<Long>>,
    snackbarHostState: SnackbarHostState,
    selectMode: MutableState<Boolean>,
    selectArmUntilMs: MutableLongState,
) {
    val text = selectedMessages(messages, selectedIds).map { it.body }.filter { it.isNotBlank() }.joinToString("\n")
    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    clipboard.setPrimaryClip(ClipData.newPlainText("messages", text))
    exitSelectMode(selectMode, selectedIds, selectArmUntilMs)
    scope.launch { showCopiedMessage(snackbarHostState) }
}

/** The day a message belongs to (local time), for date chips between days. */
internal fun messageDayKey(createdAt: String?): String = QchatTime.dayKey(createdAt)

/** The date chip's label: today, yesterday or the date. */
internal fun formatMsgDay(createdAt: String?): String = QchatTime.formatDayLabel(createdAt)

/**
 * The list's last index: the older-page spinner comes first while it loads, the AI peer's
 * thinking bubble after the last message while it waits.
 */
internal fun lastMessageListIndex(
    qubiWaitKind: String?,
    messages: State<List<MessageDto>>,
    loadingOlder: State<Boolean>,
): Int {
    val count = messages.value.size + (if (loadingOlder.value) 1 else 0) + (if (qubiWaitKind != null) 1 else 0)
    return (count - 1).coerceAtLeast(0)
}

/**
 * Reacts to a message with [emoji] (the same emoji again takes it back) and plays the burst;
 * the message counts as seen, so the automatic burst for it does not play again.
 */
internal fun reactWithBurst(
    reactionBurstSeen: MutableSet<Long>,
    context: Context,
    viewModel: ChatViewModel,
    messages: State<List<MessageDto>>,
    reactionBursts: MutableState<List<ReactionBurstEvent>>,
    messageId: Long,
    emoji: String,
) {
    val current = messages.value.firstOrNull { it.id == messageId } ?: return
    reactionBurstSeen.add(messageId)
    ReactionBurstSeenStore.mark(context, messageId)
    val mine = current.reactions.any { it.emoji == emoji && it.reactedByMe }
    viewModel.toggleReaction(messageId, emoji)
    if (!mine) reactionBursts.value = reactionBursts.value + ReactionBurstEvent(emoji = emoji)
}

/**
 * Sends the composer's text [minutes] from now (the server holds it until then); the composer,
 * its draft and the reply are cleared.
 */
internal fun scheduleIn(
    scope: CoroutineScope,
    viewModel: ChatViewModel,
    inputText: MutableState<String>,
    snackbarHostState: SnackbarHostState,
    showSchedulePicker: MutableState<Boolean>,
    showAttachMenu: MutableState<Boolean>,
    replyingTo: MutableState<MessageDto?>,
    minutes: Long,
) {
    if (inputText.value.isBlank()) {
        scope.launch { snackbarHostState.showSnackbar("Введите текст") }
        return
    }
    showSchedulePicker.value = false
    showAttachMenu.value = false
    val at = Instant.now().plus(minutes, ChronoUnit.MINUTES).toString()
    viewModel.sendMessage(inputText.value, replyingTo.value?.id, at)
    inputText.value = ""
    viewModel.saveDraft("")
    replyingTo.value = null
    scope.launch { snackbarHostState.showSnackbar("Сообщение отложено (~$minutes мин)") }
}

/** The header's status line when the peer is offline: when they were last seen. */
internal fun formatPeerStatus(lastSeen: String?): String = QchatTime.formatLastSeen(lastSeen)

/** A tap target without the ripple (the chat header's title row). */
internal fun Modifier.clickableWithoutRipple(onClick: () -> Unit): Modifier =
    clickable(interactionSource = null, indication = null, onClick = onClick)
