/*
 * Returns a note setter that ignores any input longer than 120 characters.
 */
package com.wellalix.app.ui.chat

import androidx.compose.runtime.MutableState

internal fun giftSendSheetNoteSetter(note: MutableState<String>): (String) -> Unit = { v ->
        if (v.length <= 120) note.value = v
    }
