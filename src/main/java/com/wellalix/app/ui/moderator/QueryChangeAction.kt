/*
 * Returns a callback that writes each new query text into query.
 */
package com.wellalix.app.ui.moderator

import androidx.compose.runtime.MutableState

internal fun queryChangeAction(
    query: MutableState<String>,
): (String) -> Unit = { query.value = it }
