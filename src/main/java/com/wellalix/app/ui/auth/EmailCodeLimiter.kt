/*
 * Accepts a change only when the new text has at most six characters; otherwise the previous code
 * stays.
 */
package com.wellalix.app.ui.auth

import androidx.compose.runtime.MutableState

internal class EmailCodeLimiter(
    private val code: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(text: String) {
        if (text.length <= 6) code.value = text
    }
}
