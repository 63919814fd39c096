/*
 * Renders the inner column of the sign-in panel and keeps no state of its own: every field and
 * flag is a State or MutableState owned by the caller, and each text field writes straight back to
 * its holder. `mode` picks the layout and the action. "email_code", "register" and "login" each
 * have their own branch, and any other value falls through to the login call. The primary button
 * sends the form to AuthViewModel and sets `loading` before the call; each callback clears it
 * again, so both buttons stay disabled while a request is in flight. The Google button either
 * launches the Google sign-in intent or, while a 2FA step is pending, finishes the Google login
 * with the typed code.
 */
package com.wellalix.app.ui.auth

import android.app.Activity
import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.wellalix.app.data.model.AuthMethodsResponse
import com.wellalix.app.ui.components.isQchatLightTheme
import com.wellalix.app.ui.theme.brandAccent

/**
 * Declared on BoxScope, so it can only be called from inside a Box. `pendingGoogleIdToken`,
 * `googleEnabled` and the result handling behind `googleLauncher` are read here but set by the
 * caller.
 */
@Composable
internal fun BoxScope.AuthScreenGlassPanelContent(
    methods: State<AuthMethodsResponse>,
    mode: MutableState<String>,
    error: MutableState<String>,
    displayName: MutableState<String>,
    username: MutableState<String>,
    email: MutableState<String>,
    password: MutableState<String>,
    showPassword: MutableState<Boolean>,
    needs2Fa: MutableState<Boolean>,
    totpCode: MutableState<String>,
    loading: MutableState<Boolean>,
    viewModel: AuthViewModel,
    onEmailCodeSent: () -> Unit,
    onLoggedIn: () -> Unit,
    onForgotPassword: () -> Unit,
    googleEnabled: MutableState<Boolean>,
    activity: Activity,
    googleSignInClient: GoogleSignInClient,
    pendingGoogleIdToken: MutableState<String?>,
    googleLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
) {
    Column(
        modifier = Modifier.padding(18.dp),
    ) {
        // The chip appears only when the server's `methods` offer email OTP. Tapping it switches
        // to code mode and clears any old error. No chip leads back to password login; the
        // secondary buttons further down do that.
        if (methods.value.emailOtp) {
            ModeChip(
                "Код на email",
                mode.value == "email_code",
                Modifier.fillMaxWidth(),
            ) { mode.value = "email_code"; error.value = "" }
            Spacer(Modifier.height(12.dp))
        }
        Spacer(Modifier.height(4.dp))

        // Name and optional username are asked for only when registering. The email field below is
        // shared by all modes.
        if (mode.value == "register") {
            GlassField(displayName.value, { displayName.value = it }, "Имя", Icons.Default.Person)
            Spacer(Modifier.height(12.dp))
            GlassField(username.value, { username.value = it }, "@username (необязательно)", Icons.Default.Person)
            Spacer(Modifier.height(12.dp))
        }

        // Any edit clears `error`, so an old message goes away on the next keystroke instead of
        // staying until the next submit.
        GlassField(email.value, { email.value = it; error.value = "" }, "Email", Icons.Default.Email, KeyboardType.Email)

        // Code mode needs only the email address. Login, register and any other mode show the
        // password field.
        if (mode.value != "email_code") {
            Spacer(Modifier.height(12.dp))
            GlassField(
                password.value, { password.value = it; error.value = "" }, "Пароль", Icons.Default.Lock,
                KeyboardType.Password,
                if (showPassword.value) VisualTransformation.None else PasswordVisualTransformation(),
            ) {
                // Only the visual transformation and the icon change. The text held in `password`
                // is never touched.
                IconButton(onClick = { showPassword.value = !showPassword.value }) {
                    Icon(
                        if (showPassword.value) rememberLucideEyeOffIcon() else rememberLucideEyeIcon(),
                        if (showPassword.value) "Скрыть пароль" else "Показать пароль",
                        modifier = Modifier.size(20.dp),
                    )
                }
            }
        }

        // The TOTP field shows only after a login callback has set `needs2Fa`, and only in login
        // mode. Input is cut to digits and then to six characters, so a paste of "12 34-567"
        // becomes "123456".
        if (needs2Fa.value && mode.value == "login") {
            Spacer(Modifier.height(12.dp))
            GlassField(
                totpCode.value,
                { totpCode.value = it.filter { c -> c.isDigit() }.take(6); error.value = "" },
                "Код 2FA (6 цифр)",
                Icons.Default.Lock,
                KeyboardType.NumberPassword,
            )
        }

        // Errors from the callbacks and from the Google checks all show here, just above the
        // primary button.
        if (error.value.isNotEmpty()) {
            Text(error.value, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
            Spacer(Modifier.height(8.dp))
        }

        // The error is cleared and `loading` raised before dispatching, and every branch's
        // callback lowers `loading` first. If a callback never fires, the button stays disabled.
        Button(
            onClick = {
                error.value = ""
                loading.value = true
                when (mode.value) {
                    "email_code" -> viewModel.sendEmailCode(email.value) { ok ->
                        loading.value = false
                        // On success, moving to the code-entry step is left to the caller's
                        // `onEmailCodeSent`.
                        if (ok) onEmailCodeSent()
                        else error.value = "Не удалось отправить код"
                    }
                    "register" -> viewModel.register(
                        displayName.value,
                        username.value.takeIf { it.isNotBlank() },
                        email.value,
                        password.value,
                    ) { ok ->
                        loading.value = false
                        // A blank username was sent as null above, so "  " counts as no username
                        // rather than a value of spaces.
                        if (ok) onLoggedIn()
                        else error.value = "Не удалось зарегистрироваться"
                    }
                    else -> viewModel.login(email.value, password.value, totpCode.value.takeIf { it.isNotEmpty() }) { needTotp ->
                        loading.value = false
                        // The login callback's flag means "a TOTP is still required". True keeps
                        // the user here with the 2FA field showing. False goes straight to
                        // `onLoggedIn`. An empty `totpCode` is sent as null, so the first attempt
                        // goes out without a code.
                        needs2Fa.value = needTotp
                        if (!needTotp) onLoggedIn()
                    }
                }
            },
            modifier = Modifier
                .fillMaxWidth()
                .height(52.dp),
            enabled = !loading.value,
            shape = RoundedCornerShape(16.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = brandAccent,
                contentColor = Color.White,
                disabledContainerColor = brandAccent.copy(alpha = 0.45f),
                disabledContentColor = Color.White.copy(alpha = 0.9f),
            ),
        ) {
            // The spinner takes the label's place for as long as `loading` is set.
            if (loading.value) {
                CircularProgressIndicator(
                    Modifier.size(22.dp),
                    strokeWidth = 2.dp,
                    color = Color.White,
                )
            } else {
                // The label follows `mode`. An unknown mode gets the generic label and, by the
                // `else` branch above, the login action.
                Text(
                    when (mode.value) {
                        "login" -> "Войти"
                        "register" -> "Зарегистрироваться"
                        "email_code" -> "Войти по коду"
                        else -> "Продолжить"
                    },
                )
            }
        }
        Spacer(Modifier.height(12.dp))

        // Each secondary button also clears `error`. Login offers password reset, shown only if
        // `methods` allows it, next to a switch to register. Register and every other mode get a
        // single way back to login.
        when (mode.value) {
            "login" -> {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // When reset is hidden, the register button's weight lets it fill the whole
                    // row alone.
                    if (methods.value.passwordReset) {
                        AuthAltGlassButton(
                            "Восстановить пароль",
                            false,
                            Modifier.weight(1f),
                            onForgotPassword,
                        )
                    }
                    AuthAltGlassButton("Регистрация", true, Modifier.weight(1f)) {
                        mode.value = "register"; error.value = ""
                    }
                }
            }
            "register" -> {
                AuthAltGlassButton(
                    "Уже есть аккаунт — Войти",
                    false,
                    Modifier.fillMaxWidth(),
                ) { mode.value = "login"; error.value = "" }
            }
            else -> {
                AuthAltGlassButton(
                    "Назад к входу",
                    false,
                    Modifier.fillMaxWidth(),
                ) { mode.value = "login"; error.value = "" }
            }
        }

        // Google sign-in is offered only when `googleEnabled` is set and in the login or register
        // layouts, not in code mode.
        if (googleEnabled.value && (mode.value == "login" || mode.value == "register")) {
            Spacer(Modifier.height(14.dp))
            AuthOrDivider()
            Spacer(Modifier.height(12.dp))
            val isLight = isQchatLightTheme()
            OutlinedButton(
                onClick = {
                    val pendingToken = pendingGoogleIdToken.value
                    when {
                        // A Google sign-in is waiting for its 2FA code
                        needs2Fa.value && pendingToken != null -> {
                            // Only this branch raises `loading`. The launch branch below leaves it
                            // alone, because its result comes back through `googleLauncher`.
                            loading.value = true
                            // `totpCode` is already capped at six digits by its field; `take(6)`
                            // caps it again at the call. No email code is sent on this path.
                            viewModel.googleLoginComplete(
                                pendingToken,
                                totpCode.value.take(6),
                                totpEmailCode = null,
                            ) { ok ->
                                loading.value = false
                                if (ok) onLoggedIn()
                                else error.value = "Неверный код 2FA"
                            }
                        }
                        else -> {
                            // The intent is launched only when Play Services reports SUCCESS. Any
                            // other status shows an error and launches nothing.
                            if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity) == ConnectionResult.SUCCESS) {
                                error.value = ""
                                googleLauncher.launch(googleSignInClient.signInIntent)
                            } else {
                                error.value = "Нужен Google Play Services для входа через Google"
                            }
                        }
                    }
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(48.dp),
                enabled = !loading.value,
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.outlinedButtonColors(
                    containerColor = if (isLight) Color.Black.copy(alpha = 0.04f) else Color.White.copy(alpha = 0.08f),
                    contentColor = if (isLight) Color(0xFF17212B) else Color(0xFFF2F5F7),
                    disabledContentColor = (if (isLight) Color(0xFF17212B) else Color(0xFFF2F5F7)).copy(alpha = 0.55f),
                ),
                border = androidx.compose.foundation.BorderStroke(
                    1.dp,
                    if (isLight) Color.Black.copy(alpha = 0.12f) else Color.White.copy(alpha = 0.18f),
                ),
            ) {
                // This uses the same test as the first branch of onClick, so the label always
                // matches the action the tap will take.
                if (needs2Fa.value && pendingGoogleIdToken.value != null) {
                    Text("Подтвердить 2FA")
                } else {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Center,
                    ) {
                        GoogleMarkIcon(Modifier.size(20.dp))
                        Spacer(Modifier.width(10.dp))
                        Text("Войти через Google")
                    }
                }
            }
        }
    }
}
