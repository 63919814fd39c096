/*
 * Lays out the password-reset form: fields for the email, the emailed code and the new password,
 * inline error and info messages, a submit button and a resend-code text button. Every value lives
 * in a MutableState passed in by the caller, so the fields, the two action classes and the two
 * label classes read and write the same state. The submit button hands email, code, password,
 * loading, info, error and onDone to ResetPasswordSubmitAction. The resend button hands email,
 * error, resending and info to ResetPasswordSendAction, which reports back through
 * ResetPasswordOnResult.
 */
package com.wellalix.app.ui.auth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.wellalix.app.ui.theme.brandAccent

internal class ResetPasswordContent(
    private val email: MutableState<String>,
    private val viewModel: AuthViewModel,
    private val error: MutableState<String>,
    private val code: MutableState<String>,
    private val password: MutableState<String>,
    private val info: MutableState<String>,
    private val loading: MutableState<Boolean>,
    private val resending: MutableState<Boolean>,
    private val onDone: () -> Unit,
) {
    @Composable
    operator fun invoke(glassPanel: BoxScope) {
        Column(
            Modifier.padding(18.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Each field's change handler also clears error, so a stale message disappears as soon
            // as the user edits any input.
            GlassField(
                value = email.value,
                onValueChange = {
                    email.value = it
                    error.value = ""
                },
                label = "Email",
                leadingIcon = Icons.Default.Email,
                keyboardType = KeyboardType.Email,
            )
            Spacer(Modifier.height(12.dp))
            GlassField(
                value = code.value,
                onValueChange = {
                    code.value = it
                    error.value = ""
                },
                label = "Код из письма",
                keyboardType = KeyboardType.Number,
            )
            Spacer(Modifier.height(12.dp))
            // PasswordVisualTransformation only masks what is drawn; password.value still holds
            // the plain text as typed.
            GlassField(
                value = password.value,
                onValueChange = {
                    password.value = it
                    error.value = ""
                },
                label = "Новый пароль",
                leadingIcon = Icons.Default.Lock,
                keyboardType = KeyboardType.Password,
                visualTransformation = PasswordVisualTransformation(),
            )
            // An empty string means no message. Neither branch clears the other, so error and info
            // can both show at once, error above info.
            if (error.value.isNotEmpty()) {
                Spacer(Modifier.height(8.dp))
                Text(error.value, color = MaterialTheme.colorScheme.error)
            }
            if (info.value.isNotEmpty()) {
                Spacer(Modifier.height(8.dp))
                Text(info.value, color = brandAccent)
            }
            Spacer(Modifier.height(16.dp))
            // The click handler is a ResetPasswordSubmitAction object rather than a lambda, built
            // anew on each run of this composable with the current state references. Both buttons
            // are disabled while loading or resending is true, so a submit and a resend cannot be
            // started while either is in flight.
            Button(
                onClick = ResetPasswordSubmitAction(
                    viewModel,
                    email,
                    error,
                    code,
                    password,
                    loading,
                    onDone,
                    info,
                ),
                modifier = Modifier
                    .fillMaxWidth()
                    .height(52.dp),
                enabled = !loading.value && !resending.value,
                shape = RoundedCornerShape(16.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = brandAccent,
                    contentColor = Color.White,
                    disabledContainerColor = brandAccent.copy(alpha = 0.45f),
                    disabledContentColor = Color.White.copy(alpha = 0.9f),
                ),
            ) {
                ResetPasswordButtonLabel(loading).invoke(this)
            }
            // The resend button is gated by the same two flags. ResetPasswordSendAction sets
            // resending to true, and ResetPasswordOnResult sets it back to false, which re-enables
            // both buttons.
            TextButton(
                onClick = ResetPasswordSendAction(
                    viewModel,
                    email,
                    error,
                    resending,
                    info,
                ),
                Modifier.fillMaxWidth(),
                enabled = !loading.value && !resending.value,
            ) {
                ResetPasswordResendLabel(resending).invoke(this)
            }
        }
    }
}
