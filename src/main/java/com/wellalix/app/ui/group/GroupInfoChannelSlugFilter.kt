/*
 * Builds a text-change handler that writes a cleaned slug into the given state on every edit.
 */
package com.wellalix.app.ui.group

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue

fun GroupInfoChannelSlugFilter(channelSlugDelegate: MutableState<String>): (String) -> Unit {
    return { it ->
        var channelSlug by channelSlugDelegate
        // Keeps only letters, digits, underscore and hyphen, then lowercases, so "My Chan!"
        // becomes "mychan".
        channelSlug = it.filter { c -> c.isLetterOrDigit() || c == '_' || c == '-' }.lowercase()
    }
}
