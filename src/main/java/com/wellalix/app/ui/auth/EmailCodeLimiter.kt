package com.wellalix.app.ui.auth

import androidx.compose.runtime.MutableState

internal class EmailCodeLimiter(
    private val code: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        // Longer input is dropped whole, not truncated, and digits are not enforced.
        if (it.length <= 6) code.value = it
    }
}
