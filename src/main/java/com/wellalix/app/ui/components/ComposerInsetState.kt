package com.wellalix.app.ui.components

import androidx.compose.runtime.Immutable
import androidx.compose.ui.unit.Dp

/**
 * The chat's bottom insets at one moment: [listBottomDp] pads the end of the message list,
 * [chromeImeDp] lifts the input panel above the keyboard, [contentNavDp] clears the navigation
 * bar when no keyboard is shown.
 */
@Immutable
internal data class ComposerInsetState(
    val listBottomDp: Dp,
    val chromeImeDp: Dp,
    val contentNavDp: Dp,
)
