/*
 * Draws the email-code verification form inside a Box: a digit-only input, an optional error line,
 * and a submit button that shows a spinner while the request runs. The three MutableState values
 * belong to the caller, and this class only reads and writes them. On a tap, loading is set and
 * AuthViewModel.verifyEmailCode is called. Its callback clears loading, then either passes the
 * first flag to onVerified or stores the message in error.
 */
package com.wellalix.app.ui.auth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.wellalix.app.ui.theme.brandAccent

/**
 * Implements the composable BoxScope lambda type, so an instance can be passed wherever box
 * content is expected.
 */
internal class EmailCodeVerifyContent(
    private val code: MutableState<String>,
    private val error: MutableState<String>,
    private val loading: MutableState<Boolean>,
    private val viewModel: AuthViewModel,
    private val onVerified: (Boolean) -> Unit
) : @Composable (BoxScope.() -> Unit) {
    @Composable
    override fun invoke(boxScope: BoxScope) {
        Column(
            modifier = Modifier.padding(18.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Input keeps only digits and is cut to six characters, so pasting "12a34567" stores
            // "123456".
            GlassField(value = code.value, onChange = { v -> code.value = v.filter { c -> c.isDigit() }.take(6) }, placeholder = "6-значный код", keyboardType = KeyboardType.Number)
            // The error text and its spacer take up space only while a message is set.
            if (error.value.isNotEmpty()) {
                Spacer(Modifier.height(8.dp))
                Text(text = error.value, color = MaterialTheme.colorScheme.error)
            }
            Spacer(Modifier.height(16.dp))
            // The button is enabled only when exactly six digits are entered and no request is
            // pending. A second tap is blocked until the callback sets loading back to false.
            Button(
                onClick = { loading.value = true; viewModel.verifyEmailCode(code.value) { ok, first, msg -> loading.value = false; if (ok) onVerified(first) else error.value = msg } },
                modifier = Modifier.fillMaxWidth().height(52.dp),
                enabled = code.value.length == 6 && !loading.value,
                shape = RoundedCornerShape(16.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = brandAccent,
                    contentColor = Color.White,
                    disabledContainerColor = brandAccent.copy(alpha = 0.45f),
                    disabledContentColor = Color.White.copy(alpha = 0.9f)
                )
            ) {
                if (loading.value) CircularProgressIndicator(modifier = Modifier.size(22.dp), color = Color.White, strokeWidth = 2.dp) else Text("Подтвердить", fontWeight = FontWeight.SemiBold)
            }
        }
    }

}
