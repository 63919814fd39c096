/*
 * Stores the edited phone value and clears the error and hint, so no old message stays on screen
 * after an edit.
 */
package com.wellalix.app.ui.contacts

import androidx.compose.runtime.MutableState

fun onPhoneChanged(
    phone: MutableState<String>,
    error: MutableState<String>,
    hint: MutableState<String>,
    value: String,
) {
    phone.value = value
    error.value = ""
    hint.value = ""
}
