/*
 * Measures the soft keyboard's height from the window's visible display frame and turns it into
 * three bottom paddings for a chat screen, which the modifiers below apply. A DisposableEffect
 * registers global layout and focus listeners on the view tree. Each layout pass writes a pixel
 * height into state and bumps a counter, and reading both makes the composable recompose. Each
 * modifier calls rememberComposerInsetState in its own composed scope, so each one registers its
 * own listeners.
 */
package com.wellalix.app.ui.components

import android.graphics.Rect
import android.view.View
import android.view.ViewTreeObserver
import android.widget.EditText
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Returns only the message list's bottom padding from the inset calculation.
 */
@Composable
fun rememberComposerImeBottomPadding(): Dp =
    rememberComposerInsetState().listBottomDp

/** Нижние отступы чата: [chromeImeDp] — панель ввода, [contentNavDp] — контент, [listBottomDp] — нижний padding списка. */
@Composable
internal fun rememberComposerInsetState(): ComposerInsetState {
    val density = LocalDensity.current
    val view = LocalView.current
    // Compose's own keyboard inset, used as a floor for the chrome padding while the keyboard is
    // visible.
    val frameImePx = WindowInsets.ime.getBottom(density)
    val navImePx = WindowInsets.navigationBars.getBottom(density)
    val navComposePx = remember { mutableIntStateOf(0) }
    val focusEpoch = remember { mutableIntStateOf(0) }

    DisposableEffect(view) {
        // The smallest frame shrink, beyond the navigation bar, that counts as the keyboard;
        // anything smaller stores zero.
        val focusImePx = with(density) { 72.dp.roundToPx() }
        fun updateImeState() {
            val rect = Rect()
            view.getWindowVisibleDisplayFrame(rect)
            val height = view.rootView.height
            // The keyboard height is how far the visible frame's bottom sits above the root view's
            // bottom; for example, a 2400 px root with a 1500 px frame bottom gives 900 px.
            val imePx = (height - rect.bottom).coerceAtLeast(0)
            val stripNav = (imePx - navImePx).coerceAtLeast(0)
            // At density 2.625, 72 dp is 189 px; with a 126 px nav bar, 900 px is kept whole,
            // while 150 px strips to 24 and stores 0.
            navComposePx.intValue =
                if (stripNav >= focusImePx) imePx else 0
            // Bumped on every layout pass, so readers recompose even when the stored height is
            // unchanged.
            focusEpoch.intValue++
        }
        val layoutListener = ViewTreeObserver.OnGlobalLayoutListener { updateImeState() }
        val focusListener = ViewTreeObserver.OnGlobalFocusChangeListener { _, _ ->
            focusEpoch.intValue++
        }
        val observer = view.viewTreeObserver
        observer.addOnGlobalLayoutListener(layoutListener)
        observer.addOnGlobalFocusChangeListener(focusListener)
        // Runs once at registration, so state is filled before the first layout callback arrives.
        layoutListener.onGlobalLayout()
        onDispose {
            // Calls on a ViewTreeObserver that is no longer alive throw, so removal is skipped
            // then.
            if (observer.isAlive) {
                observer.removeOnGlobalLayoutListener(layoutListener)
                observer.removeOnGlobalFocusChangeListener(focusListener)
            }
        }
    }

    // Чтение подписывает на пересчёт при смене фокуса и раскладки.
    @Suppress("UNUSED_VARIABLE") val epoch = focusEpoch.intValue
    val composeNavPx = navComposePx.intValue
    val imeThresholdPx = with(density) { 100.dp.roundToPx() }
    // The stored height must also exceed 100 dp before the keyboard counts as visible.
    val imeVisible = composeNavPx > imeThresholdPx
    // Chrome: при скрытой IME — ноль, иначе не ниже навигационной панели.
    val chromePx = when {
        !imeVisible -> 0
        else -> maxOf(composeNavPx, frameImePx).coerceAtLeast(navImePx)
    }
    // Хвост списка сообщений: при IME — chrome, иначе навигационная панель.
    val listPx = when {
        !imeVisible -> navImePx
        else -> chromePx
    }
    return ComposerInsetState(
        listBottomDp = pxToDp(density, listPx),
        chromeImeDp = pxToDp(density, chromePx),
        contentNavDp = pxToDp(density, if (imeVisible) 0 else navImePx),
    )
}

/**
 * Values under 2 dp collapse to zero, so a pixel or two of leftover inset adds no padding.
 */
private fun pxToDp(density: Density, px: Int): Dp =
    with(density) { px.toDp().takeIf { it >= 2.dp } ?: 0.dp }

private fun isTextEditorFocused(root: View): Boolean {
    val focus = root.findFocus() ?: return false
    if (focus is EditText) return true
    return runCatching { focus.onCheckIsTextEditor() }.getOrDefault(false)
}

/** Только панель ввода — с IME, без контент-inset. */
fun Modifier.composerChromeImePadding(): Modifier = composed {
    padding(bottom = rememberComposerInsetState().chromeImeDp)
}

/** Отступ навигационной панели для контента; при видимой IME — ноль. */
fun Modifier.composerContentNavPadding(): Modifier = composed {
    padding(bottom = rememberComposerInsetState().contentNavDp)
}

/** Отступ панели ввода с IME и затем отступ контента. */
fun Modifier.composerImeNavPadding(): Modifier = composed {
    val state = rememberComposerInsetState()
    // Since contentNavDp is zero while the keyboard is visible and chromeImeDp is zero while it is
    // hidden, at most one of these two paddings is non-zero.
    padding(bottom = state.chromeImeDp).padding(bottom = state.contentNavDp)
}
