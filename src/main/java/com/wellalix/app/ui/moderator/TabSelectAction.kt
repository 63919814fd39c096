/*
 * Returns a callback that stores each selected tab index in tab.
 */
package com.wellalix.app.ui.moderator

import androidx.compose.runtime.MutableIntState

internal fun tabSelectAction(tab: MutableIntState): (Int) -> Unit =
    { tab.intValue = it }
