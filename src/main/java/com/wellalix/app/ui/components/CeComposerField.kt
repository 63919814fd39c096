/*
 * Hosts a CeEditText inside Compose through AndroidView and keeps its text in step with the
 * value/onValueChange pair. User edits leave through one shared CeTextWatcher. Code-driven writes
 * (syncing value, inserting text, applying formatting) set the watcher's suppress flag, so each
 * one reports a single onValueChange at most. After a write, applyCeImageSpans covers
 * `[ce:pack:name]` tokens with image spans whose pictures Coil loads later and
 * bindLoadedCeDrawable swaps in, while applyTextFormatVisualSpans styles formatting markers
 * without changing the text. The focusNonce and insertSeq counters trigger one-off effects that
 * reach the view through etRef.
 */
package com.wellalix.app.ui.components

import android.content.Context
import android.graphics.drawable.Drawable
import android.text.InputType
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import coil.Coil
import coil.request.CachePolicy
import coil.request.ImageRequest
import coil.target.Target
import com.wellalix.app.util.CustomEmoji
import com.wellalix.app.util.TextFormat
import kotlinx.coroutines.delay

/** Поле ввода на [EditText] + ImageSpan для `[ce:pack:name]` (анимированные кадры). */
@Composable
fun CeComposerField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    placeholder: String = "Сообщение",
    maxLines: Int = 5,
    onImeSend: (() -> Unit)? = null,
    /** Пока true — показываем карточку/панель вместо системной клавиатуры (сначала убираем IME). */
    suppressSoftInput: Boolean = false,
    /** Тап без карточки — открыть нашу клавиатуру. */
    onRequestIme: (() -> Unit)? = null,
    /** При смене значения снова поднять клавиатуру. */
    focusNonce: Int = 0,
    /** При >0 вставить [insertText] в позиции курсора. */
    insertSeq: Int = 0,
    insertText: String = "",
) {
    val density = LocalDensity.current
    val textColor = MaterialTheme.colorScheme.onSurface.toArgb()
    val hintColor = MaterialTheme.colorScheme.onSurfaceVariant.toArgb()
    // The emoji size is 22sp in pixels with a floor of 36px. For example, 22sp at a scale of 2
    // gives 44px, while at a scale of 1 it gives 22, which is raised to 36.
    val emojiPx = with(density) { 22.sp.toPx() }.toInt().coerceAtLeast(36)
    // The listeners built once in factory read these holders, so they see the latest callbacks and
    // suppress flag rather than the values captured when the view was created.
    val imeSendLatest = rememberUpdatedState(onImeSend)
    val suppressLatest = rememberUpdatedState(suppressSoftInput)
    val requestImeLatest = rememberUpdatedState(onRequestIme)

    // The watcher survives recompositions, and its listener is reassigned on every composition so
    // it always calls the current onValueChange.
    val watcher = remember { CeTextWatcher() }
    watcher.listener = onValueChange

    // This one-slot holder gives the effects access to the view built in factory. It stays null
    // until factory runs, and the effects return early while it is null.
    val etRef = remember { arrayOfNulls<EditText>(1) }

    // Откроем клавиатуру только если панель не активна.
    LaunchedEffect(focusNonce) {
        // A nonce of zero or less is the resting state and never raises the keyboard. The effect
        // runs again only when the nonce changes.
        if (focusNonce <= 0) return@LaunchedEffect
        // Suppression is checked only after the 280 ms wait, so a panel opened during the wait
        // still blocks the keyboard.
        delay(280)
        val et = etRef[0] ?: return@LaunchedEffect
        if (suppressLatest.value) return@LaunchedEffect
        // While suppressed, showSoftInputOnFocus may have been switched off, so it is turned back
        // on before focusing.
        et.showSoftInputOnFocus = true
        et.requestFocus()
        (et.context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)
            ?.showSoftInput(et, InputMethodManager.SHOW_IMPLICIT)
        requestImeLatest.value?.invoke()
    }

    // The effect is keyed only on insertSeq, so inserting the same text again needs a new sequence
    // number. insertText is read when the effect starts.
    LaunchedEffect(insertSeq) {
        if (insertSeq <= 0 || insertText.isEmpty()) return@LaunchedEffect
        val et = etRef[0] ?: return@LaunchedEffect
        val ins = insertText
        val ed = et.text ?: return@LaunchedEffect
        // The selection is clamped into the text and end is kept at or after start. With a
        // selection of -1 on "ab", the text is inserted at 0.
        val start = et.selectionStart.coerceIn(0, ed.length)
        val end = et.selectionEnd.coerceIn(start, ed.length)
        // The watcher stays quiet during replace, so exactly one onValueChange is sent at the end,
        // after the spans are in place.
        watcher.suppress = true
        ed.replace(start, end, ins)
        // The cursor moves to just after the inserted text. Inserting 8 characters at 3 puts it at
        // 11.
        val atEnd = (start + ins.length).coerceAtMost(ed.length)
        et.setSelection(atEnd)
        // Only the emoji spans are refreshed on this path, not the format styling.
        applyCeImageSpans(et, ed.toString(), emojiPx)
        watcher.suppress = false
        onValueChange(ed.toString())
    }

    // factory builds the view once, and update runs again on recompositions to push the current
    // parameters and value into it.
    AndroidView(
        modifier = modifier.fillMaxWidth(),
        factory = { ctx ->
            CeEditText(ctx).apply {
                background = null
                setTextColor(textColor)
                setHintTextColor(hintColor)
                hint = placeholder
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
                this.maxLines = maxLines
                setSingleLine(false)
                gravity = Gravity.START or Gravity.CENTER_VERTICAL
                setRawInputType(
                    InputType.TYPE_CLASS_TEXT or
                        InputType.TYPE_TEXT_FLAG_CAP_SENTENCES or
                        InputType.TYPE_TEXT_FLAG_MULTI_LINE or
                        InputType.TYPE_TEXT_FLAG_AUTO_CORRECT,
                )
                // CeEditText replaces the action part of imeOptions with SEND anyway when it
                // creates its input connection.
                imeOptions = EditorInfo.IME_FLAG_NO_FULLSCREEN or EditorInfo.IME_ACTION_SEND
                setPadding(0, 0, 0, 0)
                minHeight = with(density) { 24.dp.roundToPx() }
                // This initial state comes from the parameter; later states come from
                // suppressLatest in update.
                showSoftInputOnFocus = !suppressSoftInput
                // While suppressed, a touch-down calls onRequestIme and then posts the
                // focus-and-show request, so that request runs after the current touch event.
                // Returning false lets the EditText still handle the touch normally, for example
                // to place the cursor.
                setOnTouchListener { v, ev ->
                    if (ev.action == MotionEvent.ACTION_DOWN && suppressLatest.value) {
                        requestImeLatest.value?.invoke()
                        v.post {
                            (v as? EditText)?.let { edit ->
                                edit.showSoftInputOnFocus = true
                                edit.requestFocus()
                                (edit.context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)
                                    ?.showSoftInput(edit, InputMethodManager.SHOW_IMPLICIT)
                            }
                        }
                    }
                    false
                }
                addTextChangedListener(watcher)
                // A send happens on a SEND, DONE or GO action, or on an Enter key-down without
                // Shift, and only when the text is not blank. Shift+Enter falls through to normal
                // handling.
                setOnEditorActionListener { v, actionId, event ->
                    val sendByAction = actionId == EditorInfo.IME_ACTION_SEND ||
                        actionId == EditorInfo.IME_ACTION_DONE ||
                        actionId == EditorInfo.IME_ACTION_GO
                    val sendByKey = event != null && event.keyCode == KeyEvent.KEYCODE_ENTER &&
                        event.action == KeyEvent.ACTION_DOWN &&
                        !event.isShiftPressed
                    if ((sendByAction || sendByKey) && (v.text?.toString()?.isNotBlank() == true)) {
                        // Without onImeSend the listener returns false, so the editor handles the
                        // action itself.
                        imeSendLatest.value?.let { it(); true } ?: false
                    } else false
                }
                // The view starts with value, the cursor at the end and both span passes applied.
                setText(value)
                setSelection(value.length)
                applyCeImageSpans(this, value, emojiPx)
                applyTextFormatVisualSpans(this)

                // Кастомное меню выделения с форматированием (жирный/курсив/спойлер/цитата).
                customSelectionActionModeCallback = object : android.view.ActionMode.Callback {
                    override fun onCreateActionMode(mode: android.view.ActionMode, menu: android.view.Menu): Boolean {
                        menu.add(0, MENU_BOLD, 0, "Жирный")
                        menu.add(0, MENU_ITALIC, 1, "Курсив")
                        menu.add(0, MENU_SPOILER, 2, "Скрытый")
                        menu.add(0, MENU_QUOTE, 3, "Цитата")
                        return true
                    }
                    // Returning false tells the framework the menu did not change on prepare.
                    override fun onPrepareActionMode(mode: android.view.ActionMode, menu: android.view.Menu): Boolean = false
                    // Unknown ids return false, leaving those items to the default handling.
                    override fun onActionItemClicked(mode: android.view.ActionMode, item: android.view.MenuItem): Boolean {
                        val kind = when (item.itemId) {
                            MENU_BOLD -> TextFormat.Kind.BOLD
                            MENU_ITALIC -> TextFormat.Kind.ITALIC
                            MENU_SPOILER -> TextFormat.Kind.SPOILER
                            MENU_QUOTE -> TextFormat.Kind.QUOTE
                            else -> return false
                        }
                        val ed = text ?: return true
                        // A backward selection has start after end, so min and max put the bounds
                        // in order.
                        val a = minOf(selectionStart, selectionEnd)
                        val b = maxOf(selectionStart, selectionEnd)
                        // An empty selection does nothing but still reports the click as consumed.
                        // The same applies when wrapSelection returns null.
                        if (b <= a) return true
                        val oldLen = ed.length
                        val newStr = TextFormat.wrapSelection(ed.toString(), a, b, kind) ?: return true
                        watcher.suppress = true
                        // setText replaces the whole content and drops all spans, which is why
                        // both span passes run again below.
                        setText(newStr)
                        // The selection end keeps its distance from the end of the text. For
                        // "hello world" with 0..5 selected, oldLen is 11 and b is 5, so 6
                        // characters follow; a 15-character result gives newEnd 9.
                        val newEnd = (newStr.length - (oldLen - b)).coerceIn(0, newStr.length)
                        setSelection(a.coerceIn(0, newStr.length), newEnd)
                        applyCeImageSpans(this@apply, newStr, emojiPx)
                        applyTextFormatVisualSpans(this@apply)
                        watcher.suppress = false
                        onValueChange(newStr)
                        mode.finish()
                        return true
                    }
                    override fun onDestroyActionMode(mode: android.view.ActionMode) {}
                }

                // This publishes the view for the effects. update sets it again in case the view
                // instance differs.
                etRef[0] = this
            }
        },
        update = { et ->
            etRef[0] = et
            et.isEnabled = enabled
            et.hint = placeholder
            et.setTextColor(textColor)
            et.setHintTextColor(hintColor)
            et.maxLines = maxLines
            et.showSoftInputOnFocus = !suppressLatest.value
            if (suppressLatest.value) {
                (et.context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)
                    ?.hideSoftInputFromWindow(et.windowToken, 0)
            }
            val current = et.text?.toString() ?: ""
            if (current != value) {
                // The value is written back only when it differs from the view's text, so normal
                // typing, already reported by the watcher, does not reset the text or the cursor.
                // The write is silenced so it is not echoed back to onValueChange.
                watcher.suppress = true
                // The cursor position is kept but clamped to the new length. A cursor at 10 with a
                // 4-character value ends at 4.
                val sel = et.selectionStart.coerceIn(0, value.length)
                et.setText(value)
                et.setSelection(sel.coerceAtMost(value.length))
                watcher.suppress = false
            }
            applyCeImageSpans(et, et.text?.toString() ?: "", emojiPx)
            applyTextFormatVisualSpans(et)
        },
    )
}

/** Подсветка `**bold**`/`__italic__`/`||spoiler||`/`> ` прямо в редакторе (визуально, текст не меняем). */
private fun applyTextFormatVisualSpans(et: EditText) {
    val ed = et.text ?: return
    // Every range tagged by FmtVisualMarker loses all StyleSpan and ForegroundColorSpan spans
    // overlapping it, plus the marker itself. This stops repeated passes from stacking styles.
    for (m in ed.getSpans(0, ed.length, FmtVisualMarker::class.java)) {
        val s = ed.getSpanStart(m); val e = ed.getSpanEnd(m)
        for (x in ed.getSpans(s, e, android.text.style.StyleSpan::class.java)) ed.removeSpan(x)
        for (x in ed.getSpans(s, e, android.text.style.ForegroundColorSpan::class.java)) ed.removeSpan(x)
        ed.removeSpan(m)
    }
    val text = ed.toString()
    // Clearing happens first, so when the markers are deleted the old styling disappears too.
    if (!com.wellalix.app.util.TextFormat.hasMarkers(text)) return
    val dim = android.graphics.Color.argb(85, 170, 170, 170)
    // Group 1 matches ||…||, group 2 matches **…** and group 3 matches __…__. The lazy [\s\S] lets
    // content span lines and ends at the first closing marker.
    val pat = Regex("""\|\|([\s\S]+?)\|\||\*\*([\s\S]+?)\*\*|__([\s\S]+?)__""")
    for (m in pat.findAll(text)) {
        val start = m.range.first; val end = m.range.last + 1
        // Each alternative needs at least one inner character, so the one non-empty group shows
        // which alternative matched. A spoiler gets only dimmed markers and no style.
        val isSpoiler = m.groupValues[1].isNotEmpty()
        val isBold = m.groupValues[2].isNotEmpty()
        val style = when {
            isSpoiler -> null
            isBold -> android.graphics.Typeface.BOLD
            else -> android.graphics.Typeface.ITALIC
        }
        // Every marker is two characters long. For "**hi**", 0..2 and 4..6 are dimmed and 2..4 is
        // bold.
        val innerStart = start + 2
        val innerEnd = end - 2
        if (innerStart >= innerEnd) continue
        ed.setSpan(android.text.style.ForegroundColorSpan(dim), start, innerStart, android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        ed.setSpan(FmtVisualMarker(), start, innerStart, android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        ed.setSpan(android.text.style.ForegroundColorSpan(dim), innerEnd, end, android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        ed.setSpan(FmtVisualMarker(), innerEnd, end, android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        if (style != null) {
            ed.setSpan(android.text.style.StyleSpan(style), innerStart, innerEnd, android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            ed.setSpan(FmtVisualMarker(), innerStart, innerEnd, android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
    }
    val quoteAccent = android.graphics.Color.parseColor("#5B8CFF")
    // Only the two-character "> " prefix at the start of the text or of a line is styled. Group 2
    // leaves out the newline, so in "a\n> b" the styled range is 2..4.
    val qRe = Regex("""(^|\n)(> )""")
    for (m in qRe.findAll(text)) {
        val g2 = m.groups[2] ?: continue
        val s2 = g2.range.first; val e2 = g2.range.last + 1
        ed.setSpan(android.text.style.StyleSpan(android.graphics.Typeface.BOLD), s2, e2, android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        ed.setSpan(android.text.style.ForegroundColorSpan(quoteAccent), s2, e2, android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        ed.setSpan(FmtVisualMarker(), s2, e2, android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }
}

/** Удаляет целиком токен `[ce:…]` перед курсором; true, если что-то удалено. */
internal fun deleteCeTokenAroundCursor(et: android.widget.EditText): Boolean {
    val ed = et.text ?: return false
    val pos = et.selectionStart
    // Only a collapsed cursor past position 0 is handled. A selection falls through to the default
    // delete.
    if (pos <= 0 || et.selectionStart != et.selectionEnd) return false
    // Сначала ImageSpan рядом с курсором (берём самый длинный).
    val spans = ed.getSpans((pos - 1).coerceAtLeast(0), pos, android.text.style.ImageSpan::class.java)
    if (spans.isNotEmpty()) {
        var best = spans[0]
        var bestLen = ed.getSpanEnd(best) - ed.getSpanStart(best)
        for (i in 1 until spans.size) {
            val len = ed.getSpanEnd(spans[i]) - ed.getSpanStart(spans[i])
            if (bestLen < len) { best = spans[i]; bestLen = len }
        }
        val s = ed.getSpanStart(best)
        val e = ed.getSpanEnd(best)
        // The cursor must sit after the span's first character and no further than its end. For a
        // span at 3..11, positions 4 to 11 delete all 8 characters, but position 3 does not.
        if (s >= 0 && e > s && pos >= s + 1 && pos <= e) {
            ed.delete(s, e)
            return true
        }
    }
    // Токен в тексте (если спан ещё не успел появиться).
    val tokens = CustomEmoji.findTokens(ed.toString())
    val token = tokens.lastOrNull { pos >= it.range.first + 1 && pos <= it.range.last + 1 } ?: return false
    val start = token.range.first
    val end = token.range.last + 1
    if (start < 0 || end > ed.length || start >= end) return false
    ed.delete(start, end)
    return true
}

// ID пунктов кастомного меню.
private const val MENU_BOLD = 0x71F1
/**
 * These ids are added in onCreateActionMode and matched in onActionItemClicked.
 */
private const val MENU_ITALIC = 0x71F2
private const val MENU_SPOILER = 0x71F3
private const val MENU_QUOTE = 0x71F4

/** Превращает `[ce:pack:name]` в анимированные ImageSpan через Coil. */
private fun applyCeImageSpans(editText: EditText, raw: String, sizePx: Int) {
    val ed = editText.text ?: return
    val tokens = CustomEmoji.findTokens(raw)

    // Удаляем устаревшие маркированные спаны (в т.ч. если токен уехал на другие индексы).
    val ims = ed.getSpans(0, ed.length, android.text.style.ImageSpan::class.java)
    // Token ranges become half-open pairs, so a range of 0..7 becomes (0, 8).
    val ranges = tokens.map { it.range.first to (it.range.last + 1) }.toSet()
    // An ImageSpan or marker whose exact bounds no longer match a token is removed, which covers
    // tokens that edits have shifted, split or deleted.
    for (span in ims) {
        val s = ed.getSpanStart(span)
        val e = ed.getSpanEnd(span)
        if ((s to e) !in ranges) ed.removeSpan(span)
    }
    for (span in ed.getSpans(0, ed.length, CeSpanMarker::class.java)) {
        val s = ed.getSpanStart(span)
        val e = ed.getSpanEnd(span)
        if ((s to e) !in ranges) ed.removeSpan(span)
    }

    // With no tokens, the pass only does this cleanup.
    if (tokens.isEmpty()) return

    val ctx = editText.context
    // One placeholder drawable, sized to sizePx, is shared by every token in this pass until Coil
    // delivers the real image.
    val placeholder = android.graphics.drawable.ColorDrawable(0x33FFFFFF).apply {
        setBounds(0, 0, sizePx, sizePx)
    }

    for (token in tokens) {
        val start = token.range.first
        val end = token.range.last + 1
        // Ranges that fall outside the current text are skipped, since raw is passed in separately
        // from the editable.
        if (start < 0 || end > ed.length || start >= end) continue

        val marked = ed.getSpans(start, end, CeSpanMarker::class.java)
            .any { it.pack == token.pack && it.name == token.name }
        // A token that already has a matching marker and an ImageSpan is loaded or loading, so
        // repeated passes send no new request for it.
        if (marked && ed.getSpans(start, end, android.text.style.ImageSpan::class.java).isNotEmpty()) continue

        // The placeholder and marker are set before the request, so later passes see the token as
        // marked while it loads.
        for (span in ed.getSpans(start, end, android.text.style.ImageSpan::class.java)) ed.removeSpan(span)
        for (span in ed.getSpans(start, end, CeSpanMarker::class.java)) ed.removeSpan(span)

        ed.setSpan(android.text.style.ImageSpan(placeholder, android.text.style.ImageSpan.ALIGN_BOTTOM), start, end, android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        ed.setSpan(CeSpanMarker(token.pack, token.name), start, end, android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

        // The resolved URL is used when resolveMediaUrl returns one; otherwise the raw emoji URL
        // is used.
        val url = resolveMediaUrl(CustomEmoji.customEmojiUrl(token.pack, token.name)) ?: CustomEmoji.customEmojiUrl(token.pack, token.name)
        val req = ImageRequest.Builder(ctx)
            .data(url)
            .size(sizePx, sizePx)
            .allowHardware(false)
            .memoryCachePolicy(CachePolicy.ENABLED)
            .diskCachePolicy(CachePolicy.ENABLED)
            .target(object : Target {
                override fun onStart(placeholder: Drawable?) {}
                override fun onError(error: Drawable?) {}
                // Only success is handled, so on error the placeholder stays.
                override fun onSuccess(result: Drawable) {
                    bindLoadedCeDrawable(editText, token.pack, token.name, result, sizePx)
                }
            })
            .build()
        // The request is asynchronous, and its result arrives later through the target's
        // onSuccess.
        Coil.imageLoader(ctx).enqueue(req)
    }
}

/**
 * Binds a loaded picture: mutates it, sizes it to sizePx and starts it if animated. It then looks
 * up the first token with this pack and name in the text as it is now, because the text may have
 * changed during loading. There it replaces the ImageSpans and the marker, then redraws.
 */
private fun bindLoadedCeDrawable(
    editText: EditText,
    pack: String,
    name: String,
    drawable: Drawable,
    sizePx: Int,
) {
    val copy = drawable.mutate()
    copy.setBounds(0, 0, sizePx, sizePx)
    (copy as? android.graphics.drawable.Animatable)?.let {
        // Failures from start are swallowed, so the picture is still shown without animation.
        try { it.start() } catch (_: Throwable) {}
    }
    val ed = editText.text ?: return
    val raw = ed.toString()
    val tokens = CustomEmoji.findTokens(raw)
    val token = tokens.firstOrNull {
        // The range check keeps the span inside the current text.
        it.pack == pack && it.name == name && it.range.first >= 0 && it.range.last < raw.length
    } ?: return
    val start = token.range.first
    val end = token.range.last + 1
    // Заменяем placeholder на готовый animated/static drawable.
    for (s in ed.getSpans(start, end, android.text.style.ImageSpan::class.java)) ed.removeSpan(s)
    ed.setSpan(
        android.text.style.ImageSpan(copy, android.text.style.ImageSpan.ALIGN_BOTTOM),
        start,
        end,
        android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE,
    )
    for (s in ed.getSpans(start, end, CeSpanMarker::class.java)) ed.removeSpan(s)
    ed.setSpan(CeSpanMarker(pack, name), start, end, android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    editText.invalidate()
}
