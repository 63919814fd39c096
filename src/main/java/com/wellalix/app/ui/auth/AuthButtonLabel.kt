/*
 * Renders the auth submit button's content as a row-scoped composable. While the shared loading
 * flag is set it shows a small white spinner. Otherwise it shows a semibold label chosen from the
 * shared mode string.
 */
package com.wellalix.app.ui.auth

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

internal class AuthButtonLabel(
    private val loading: MutableState<Boolean>,
    private val mode: MutableState<String>,
) : @Composable RowScope.() -> Unit {
    @Composable
    override fun invoke(rowScope: RowScope) {
        // Reading loading.value and mode.value inside the composable subscribes it to both states,
        // so the content recomposes when a request starts or finishes and when the mode changes.
        if (loading.value) {
            CircularProgressIndicator(
                modifier = Modifier.size(22.dp),
                color = Color.White,
                strokeWidth = 2.dp,
            )
        } else {
            Text(
                when (mode.value) {
                    "email_code" -> "Получить код"
                    "register" -> "Зарегистрироваться"
                    else -> "Войти"
                },
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}
