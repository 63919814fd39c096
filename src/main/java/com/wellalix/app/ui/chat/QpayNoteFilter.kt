/*
 * Accepts a note edit only up to 200 characters; longer input is dropped and the previous note
 * stays.
 */
package com.wellalix.app.ui.chat

import androidx.compose.runtime.MutableState

internal class QpayNoteFilter(private val note: MutableState<String>) : (String) -> Unit { override fun invoke(it: String) { if (it.length <= 200) note.value = it } }
