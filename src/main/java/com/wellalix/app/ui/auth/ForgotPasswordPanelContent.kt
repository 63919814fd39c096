/*
 * Renders the forgot-password form as Box-scoped content: an email field, an optional error line
 * and a submit button. The caller owns the three MutableState holders, so it sees every change
 * made here. Typing goes through ForgotEmailChangeHandler, and tapping goes through
 * ForgotPasswordSubmitAction. Both get the same email and error holders, and the action also gets
 * loading and onCodeSent. While loading is true, the button is disabled and shows a spinner
 * instead of its label.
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
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Email
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.wellalix.app.ui.theme.brandAccent

internal class ForgotPasswordPanelContent(
    private val email: MutableState<String>,
    private val error: MutableState<String>,
    private val loading: MutableState<Boolean>,
    private val viewModel: AuthViewModel,
    private val onCodeSent: () -> Unit,
) : @Composable BoxScope.() -> Unit {
    @Composable
    override fun invoke(boxScope: BoxScope) {
        Column(
            modifier = Modifier.padding(18.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            val e by email
            // Remembered, so the same handler instance survives recomposition and keeps the
            // holders it got on first composition.
            val onValueChange = remember { ForgotEmailChangeHandler(email, error) }
            GlassField(
                value = e,
                onValueChange = onValueChange,
                label = "Email",
                leadingIcon = Icons.Default.Email,
                keyboardType = KeyboardType.Email,
            )
            val err by error
            // An empty string means no error, so the spacer and message appear only once some
            // handler has set text.
            if (err.isNotEmpty()) {
                Spacer(Modifier.height(8.dp))
                Text(err, color = MaterialTheme.colorScheme.error)
            }
            Spacer(Modifier.height(16.dp))
            val l by loading
            // Built anew on each recomposition; it gets the holders themselves rather than their
            // current values.
            Button(
                onClick = ForgotPasswordSubmitAction(viewModel, email, error, loading, onCodeSent),
                modifier = Modifier.fillMaxWidth().height(52.dp),
                enabled = !l,
                shape = RoundedCornerShape(16.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = brandAccent,
                    contentColor = Color.White,
                    disabledContainerColor = brandAccent.copy(alpha = 0.45f),
                    disabledContentColor = Color.White.copy(alpha = 0.9f),
                ),
            ) {
                if (l) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(22.dp),
                        color = Color.White,
                        strokeWidth = 2.dp,
                    )
                } else {
                    Text("Отправить код", fontWeight = FontWeight.SemiBold)
                }
            }
        }
    }
}
