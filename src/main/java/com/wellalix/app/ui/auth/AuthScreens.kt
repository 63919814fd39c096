/*
 * Builds the sign-in flow's Compose screens: a combined login, register and email-code form, then
 * screens for entering an emailed code, requesting a password reset and setting a new password.
 * Every screen keeps its input, loading flag and error text in remembered local state. Actions go
 * through AuthViewModel, which takes a callback; each callback clears the loading flag and then
 * either calls a navigation lambda supplied by the caller or shows the server message.
 * ResetPasswordScreen shares resetEmail with the view model, and AuthScreen reads the server's
 * enabled sign-in methods from authMethods. Shared helpers (GlassField, ModeChip,
 * AuthAltGlassButton, isValidEmail) keep field styling and email checks the same on every screen.
 */
package com.wellalix.app.ui.auth

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Badge
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.Login
import androidx.compose.material.icons.outlined.Mail
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.Shield
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.material.icons.outlined.VisibilityOff
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.runtime.collectAsState
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.wellalix.app.R
import com.wellalix.app.ui.components.GlassPanel
import com.wellalix.app.ui.components.QchatAtmosphere
import com.wellalix.app.ui.components.QchatBrandWordmark
import com.wellalix.app.ui.components.QchatLogo
import com.wellalix.app.ui.components.isQchatLightTheme
import com.wellalix.app.ui.theme.QchatPurple
import com.wellalix.app.ui.theme.QchatPurpleDeep
import com.wellalix.app.ui.theme.QchatPurpleSoft
import com.wellalix.app.ui.theme.brandAccent

/**
 * Follows the chain of ContextWrapper.baseContext recursively until it reaches an Activity. It
 * returns null when the chain ends at a context that is neither an Activity nor a wrapper, such as
 * the application context.
 */
private fun Context.findActivity(): Activity? = when (this) {
    is Activity -> this
    is ContextWrapper -> baseContext.findActivity()
    else -> null
}

/**
 * Drives a three-mode form keyed by the string mode ("login", "register", "email_code"). The mode
 * chooses which fields appear, which rule enables the main button and which view model call that
 * button makes. Success hands off to onLoggedIn or onEmailCodeSent. Failure writes the server
 * message into error, which is shown under the fields. A server demand for a second factor
 * switches the login form into a state that requires a 6-digit code.
 */
@Composable
fun AuthScreen(
    viewModel: AuthViewModel,
    onLoggedIn: () -> Unit,
    onForgotPassword: () -> Unit,
    onEmailCodeSent: () -> Unit,
) {
    // Any value other than "register" or "email_code" is treated as login by every `when` below,
    // so the else branches double as the login case.
    var mode by remember { mutableStateOf("login") }
    // The same text is the login identifier (email or nickname), the register email and the
    // code-mode email, so typed text carries over when the user switches mode.
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var displayName by remember { mutableStateOf("") }
    var username by remember { mutableStateOf("") }
    // This single flag drives the visibility toggle in both the register and login password
    // fields.
    var showPassword by remember { mutableStateOf(false) }
    // Kept to at most six digits by the field's filter. It is sent only when exactly six digits
    // are present; otherwise null is passed.
    var totpCode by remember { mutableStateOf("") }
    // This starts false and becomes true only when the login or Google callback reports that 2FA
    // is required. Nothing on this screen sets it back to false, including a mode switch.
    var needs2Fa by remember { mutableStateOf(false) }
    // One flag is shared by the main button and the Google result handler. While either request is
    // in flight, the main button stays disabled and shows a spinner.
    var loading by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf("") }
    // Stays false, so the Google button stays hidden, until loadGoogleAuthEnabled delivers its
    // answer through the callback in the LaunchedEffect below.
    var googleEnabled by remember { mutableStateOf(false) }
    var pendingGoogleIdToken by remember { mutableStateOf<String?>(null) }
    // Collected as Compose state, so a refresh of authMethods recomposes the screen. Its emailOtp
    // and password flags gate the Code chip, the email-code link and the disabled-method notice.
    val methods by viewModel.authMethods.collectAsState()
    val ctx = LocalContext.current
    // Keyed on ctx, so the lookup runs again only when the composition's context changes. It is
    // used only to decide whether the Google intent may be launched.
    val activity = remember(ctx) { ctx.findActivity() }
    // Built once per composition through remember with no key. It asks Google Sign-In for an ID
    // token and the email scope, so the returned account carries a token that can be sent to
    // loginWithGoogle.
    val googleClient = remember {
        val opts = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestIdToken("YOUR_WEB_CLIENT_ID.apps.googleusercontent.com")
            .requestEmail()
            .build()
        GoogleSignIn.getClient(ctx, opts)
    }
    // Handles the result of the Google sign-in activity. It extracts the ID token, sends it to the
    // view model, and maps each failure to an error text. Every exit path resets loading, so the
    // spinner never stays on after a failure.
    val googleLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        loading = true
        try {
            val task = GoogleSignIn.getSignedInAccountFromIntent(result.data)
            // getResult throws ApiException when sign-in failed or was cancelled. That sends
            // control to the first catch block below with the status code.
            val account = task.getResult(ApiException::class.java)
            val googleToken = account?.idToken
            // A missing or blank token ends the flow here with a retry message, and the view model
            // is not called.
            if (googleToken.isNullOrBlank()) {
                loading = false
                error = "Google не вернул токен — попробуйте ещё раз"
                return@rememberLauncherForActivityResult
            }
            pendingGoogleIdToken = googleToken
            // If the user already typed a full 6-digit code, it goes along with the token. If the
            // server answers that 2FA is required, needs2Fa is set and the login form then demands
            // the code.
            viewModel.loginWithGoogle(googleToken, totpCode.takeIf { it.length == 6 }) { ok, message, requires2Fa ->
                loading = false
                when {
                    ok -> onLoggedIn()
                    requires2Fa -> needs2Fa = true
                    else -> error = message ?: ""
                }
            }
        } catch (e: ApiException) {
            // loading is cleared before the status is checked, so a cancelled dialog also stops
            // the spinner even though no error text is set for it.
            loading = false
            // 12501: the user closed the Google sign-in dialog
            if (e.statusCode != 12501) {
                // Any other Google status code is shown as a short message with the numeric code,
                // because ApiException carries no user-facing text here.
                error = "Google: код ${e.statusCode}"
            }
        } catch (e: Exception) {
            loading = false
            // Limits the exception text to 120 characters so the message fits under the form. A
            // null message falls back to a generic Google sign-in failure text.
            error = e.message?.take(120) ?: "Не удалось войти через Google"
        }
    }

    // The Unit key runs this once when the screen enters composition, not on every recomposition.
    // It refreshes the allowed methods and asks whether Google sign-in is enabled.
    LaunchedEffect(Unit) {
        viewModel.refreshAuthMethods()
        viewModel.loadGoogleAuthEnabled { googleEnabled = it }
    }

    QchatAtmosphere {
        // Declared before the Column, so the blurred preview is drawn underneath the scrolling
        // form. It is pinned to the top with align, which requires the box-style scope that
        // QchatAtmosphere's content lambda provides.
        AuthMessengerPreview(modifier = Modifier.align(Alignment.TopCenter).fillMaxWidth().padding(top = 48.dp))
        Column(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .navigationBarsPadding()
                .verticalScroll(rememberScrollState())
                .padding(24.dp, vertical = 20.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center,
        ) {
            QchatLogo(size = 96.dp, glow = true)
            Spacer(Modifier.height(14.dp))
            QchatBrandWordmark(Modifier, 36.sp, false, "Qchat")
            Spacer(Modifier.height(8.dp))
            // The subtitle follows the mode: register and email-code have their own texts, and any
            // other mode shows the login prompt.
            Text(
                when (mode) {
                    "register" -> "Создайте аккаунт"
                    "email_code" -> "Вход по коду на email"
                    else -> "Войдите в аккаунт"
                },
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(24.dp))

            GlassPanel(modifier = Modifier.fillMaxWidth()) {
                // GlassPanel lays its content in a Box: the column keeps the fields apart.
                Column(Modifier.padding(18.dp)) {
                // Shown in login and register modes whenever either server method is off. If both
                // emailOtp and password are false, the first branch of the inner when wins, so the
                // text names only email sign-in.
                if ((!methods.emailOtp || !methods.password) && mode != "email_code") {
                    Text(
                        "Администратор отключил ${when {
                            !methods.emailOtp -> "вход по email"
                            else -> "вход по паролю"
                        }} в настройках сервера.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        modifier = Modifier.padding(bottom = 12.dp),
                    )
                }

                // Each chip takes weight 1f, so there are two equal halves when emailOtp is false
                // and three equal thirds when it is true. Every chip also clears error, so a stale
                // message does not carry into the new mode.
                Row(
                    modifier = Modifier.fillMaxWidth().padding(bottom = 18.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    ModeChip("Вход", mode == "login", Modifier.weight(1f)) { mode = "login"; error = "" }
                    ModeChip("Регистрация", mode == "register", Modifier.weight(1f)) { mode = "register"; error = "" }
                    if (methods.emailOtp) {
                        ModeChip("Код", mode == "email_code", Modifier.weight(1f)) { mode = "email_code"; error = "" }
                    }
                }

                when (mode) {
                    "register" -> {
                        Spacer(Modifier.height(14.dp))
                        GlassField(
                            value = displayName,
                            onValueChange = { displayName = it },
                            label = "Имя",
                            leading = Icons.Outlined.Badge,
                        )
                        // This hint and the one under the login field have their own padding,
                        // because GlassField itself adds no spacing.
                        Text(
                            "Ваше имя для отображения в чатах",
                            fontSize = 11.sp,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            modifier = Modifier.padding(start = 4.dp, top = 4.dp, bottom = 10.dp),
                        )
                        GlassField(
                            value = username,
                            onValueChange = { username = it },
                            label = "Логин",
                            leading = Icons.Outlined.Person,
                        )
                        Spacer(Modifier.height(4.dp))
                        // The limit shown comes from qchatUsernameMaxLength, the same value used
                        // to cut the username before it is sent, so the hint and the request
                        // agree.
                        Text(
                            "Ник для входа, до ${qchatUsernameMaxLength()} символов",
                            fontSize = 11.sp,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            modifier = Modifier.padding(start = 4.dp, bottom = 10.dp),
                        )
                        GlassField(
                            value = email,
                            onValueChange = { email = it },
                            label = "E-mail",
                            leading = Icons.Outlined.Mail,
                            keyboardType = KeyboardType.Email,
                        )
                        Spacer(Modifier.height(10.dp))
                        // Register and login build separate password fields bound to the same
                        // password state, so a password typed in one mode is still there after
                        // switching to the other.
                        GlassField(
                            value = password,
                            onValueChange = { password = it },
                            label = "Пароль",
                            leading = Icons.Outlined.Lock,
                            visualTransformation = if (showPassword) VisualTransformation.None else PasswordVisualTransformation(),
                            trailing = {
                                IconButton(onClick = { showPassword = !showPassword }) {
                                    Icon(if (showPassword) Icons.Outlined.VisibilityOff else Icons.Outlined.Visibility, null)
                                }
                            },
                        )
                    }
                    "email_code" -> {
                        // Only the email field is shown in code mode. Password and TOTP are not
                        // sent by sendEmailCode.
                        GlassField(
                            value = email,
                            onValueChange = { email = it },
                            label = "E-mail",
                            leading = Icons.Outlined.Mail,
                            keyboardType = KeyboardType.Email,
                        )
                        Spacer(Modifier.height(10.dp))
                        Text(
                            "Отправим цифровой код на вашу почту",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            fontSize = 12.sp,
                            modifier = Modifier.padding(start = 4.dp),
                        )
                    }
                    else -> {
                        // The label allows a nickname, so no email format is checked in this mode.
                        // The value is trimmed only when the login request is sent.
                        GlassField(
                            value = email,
                            onValueChange = { email = it },
                            label = "E-mail или ник",
                            leading = Icons.Outlined.Person,
                        )
                        Spacer(Modifier.height(10.dp))
                        GlassField(
                            value = password,
                            onValueChange = { password = it },
                            label = "Пароль",
                            leading = Icons.Outlined.Lock,
                            visualTransformation = if (showPassword) VisualTransformation.None else PasswordVisualTransformation(),
                            trailing = {
                                IconButton(onClick = { showPassword = !showPassword }) {
                                    Icon(if (showPassword) Icons.Outlined.VisibilityOff else Icons.Outlined.Visibility, null)
                                }
                            },
                        )
                        Spacer(Modifier.height(10.dp))
                        // The filter drops non-digits before truncating. For example, pasting "12
                        // 34-5678" becomes "123456", because "12345678" is cut to its first six
                        // digits.
                        GlassField(
                            value = totpCode,
                            onValueChange = { totpCode = it.filter(Char::isDigit).take(6) },
                            label = "2FA код (если включён)",
                            leading = Icons.Outlined.Shield,
                            keyboardType = KeyboardType.NumberPassword,
                        )
                    }
                }

                // The error text only appears when non-blank. Mode chips, the email-code link and
                // each new submit reset it to empty.
                if (error.isNotBlank()) {
                    Text(error, color = Color(0xFFF87171), modifier = Modifier.padding(top = 10.dp), fontWeight = FontWeight.SemiBold)
                }

                // Each mode has its own gate. Register checks the trimmed username length, as the
                // value is trimmed before sending. It accepts any email that
                // contains '@' and requires a non-blank display name. Email-code mode uses the
                // full isValidEmail check. Login needs a non-blank identifier, a password of at
                // least 4 characters, and a 6-digit code once needs2Fa is set.
                val primaryEnabled = when (mode) {
                    "register" ->
                        username.trim().length >= 3 &&
                            password.length >= 4 &&
                            email.contains("@") &&
                            displayName.trim().isNotEmpty()
                    "email_code" -> isValidEmail(email)
                    else -> email.isNotBlank() && password.length >= 4 && (!needs2Fa || totpCode.length == 6)
                }
                Spacer(Modifier.height(18.dp))
                // Enabled only when the mode's gate passes and no request is running. onClick
                // clears error and raises loading before it dispatches on mode, so a second tap
                // cannot start a parallel request.
                Button(
                    enabled = primaryEnabled && !loading,
                    onClick = {
                        error = ""
                        loading = true
                        when (mode) {
                            "register" -> viewModel.register(
                                email,
                                password,
                                displayName.trim(),
                                username.trim().take(qchatUsernameMaxLength()),
                            ) { ok, msg ->
                                loading = false
                                // register logs in on success; the server asks for no email code.
                                if (ok) onLoggedIn() else error = msg.orEmpty()
                            }
                            "email_code" -> viewModel.sendEmailCode(email) { ok, msg ->
                                loading = false
                                // Navigation is left to the caller. The address is not passed
                                // along, so the next screen has to get it from the view model.
                                if (ok) onEmailCodeSent() else error = msg.orEmpty()
                            }
                            else -> viewModel.login(email.trim(), password, totpCode.takeIf { it.length == 6 }) { ok, msg, needTotp ->
                                loading = false
                                // A 2FA demand flips needs2Fa, which then makes the login button
                                // require a 6-digit code.
                                if (ok) onLoggedIn() else if (needTotp) needs2Fa = true else error = msg.orEmpty()
                            }
                        }
                    },
                    modifier = Modifier.fillMaxWidth().height(52.dp),
                    shape = RoundedCornerShape(18.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = Color.Transparent, contentColor = Color.White),
                ) {
                    // The Button's container colour is transparent, so this Box's horizontal
                    // gradient becomes the visible fill behind the spinner or the label.
                    Box(
                        modifier = Modifier.fillMaxSize().background(Brush.horizontalGradient(listOf(QchatPurple, QchatPurpleDeep))),
                        contentAlignment = Alignment.Center,
                    ) {
                        // While loading, the spinner replaces the icon and label, so the mode's
                        // action text is hidden until the callback clears loading.
                        if (loading) {
                            CircularProgressIndicator(Modifier.size(22.dp), color = Color.White, strokeWidth = 2.dp)
                        } else {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Icon(Icons.Outlined.Login, null, tint = Color.White)
                                Spacer(Modifier.width(8.dp))
                                Text(
                                    when (mode) {
                                        "register" -> "Создать аккаунт"
                                        "email_code" -> "Получить код"
                                        else -> "Войти"
                                    },
                                    color = Color.White,
                                    fontWeight = FontWeight.Bold,
                                )
                            }
                        }
                    }
                }

                // The password-recovery link appears only in login mode. It forwards to
                // onForgotPassword without reading any field.
                if (mode == "login") {
                    TextButton(
                        onClick = onForgotPassword,
                        modifier = Modifier.fillMaxWidth().padding(top = 10.dp),
                    ) {
                        Text("Забыли пароль?", color = QchatPurpleSoft)
                    }
                }

                // Both conditions must hold: the server reported Google sign-in as enabled, and
                // the form is not in code mode.
                if (googleEnabled && mode != "email_code") {
                    Spacer(Modifier.height(18.dp))
                    AuthOrDivider()
                    Spacer(Modifier.height(14.dp))
                    AuthAltGlassButton(
                        label = "Google",
                        accent = false,
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        // The local copy lets the smart cast work on the delegated state value.
                        // The Activity is only used as a check: the intent is launched through
                        // googleLauncher, and the error text is shown only when no Activity was
                        // found.
                        val act = activity
                        if (act != null) {
                            googleLauncher.launch(googleClient.signInIntent)
                        } else {
                            error = "Не удалось открыть вход Google"
                        }
                    }
                }

                // This shows only when emailOtp is true, alongside the Code chip. It switches
                // to the same "email_code" mode.
                if (methods.emailOtp && mode != "email_code") {
                    Spacer(Modifier.height(10.dp))
                    TextButton(
                        onClick = { mode = "email_code"; error = "" },
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        Text("Войти по коду на email", color = QchatPurpleSoft)
                    }
                }
                }
            }

            // The footer sits outside the glass card, under the panel, and scrolls with the rest
            // of the column.
            Spacer(Modifier.height(16.dp))
            Text(
                "Без рекламы · Один аккаунт · Android",
                color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.55f),
                fontSize = 12.sp,
                textAlign = TextAlign.Center,
            )
        }
    }
}

/**
 * Draws a decorative, blurred mock of a chat app (a list column and a conversation column) behind
 * the login form. It has no state and no input handling, and its colours switch with
 * isQchatLightTheme.
 */
@Composable
private fun AuthMessengerPreview(modifier: Modifier = Modifier) {
    val light = isQchatLightTheme()
    // The panel, border and text tones each switch between a light-theme and a dark-theme variant
    // with their own alpha.
    val glass = if (light) Color(0xFFE8EEF4).copy(alpha = 0.55f) else Color(0xFF17212B).copy(alpha = 0.72f)
    val glassBorder = if (light) Color.Black.copy(alpha = 0.06f) else Color.White.copy(alpha = 0.08f)
    val sand = if (light) Color(0xFF5B6B7A) else Color(0xFF9AA7B5)
    // blur(10.dp) softens everything inside the 280dp box. The inner 240dp row leaves 40dp below
    // it, which the fade overlay at the end of this box covers.
    Box(modifier = modifier.height(280.dp).blur(10.dp), contentAlignment = Alignment.TopCenter) {
        Row(
            modifier = Modifier
                .fillMaxWidth(0.92f)
                .height(240.dp)
                .padding(horizontal = 8.dp)
                .background(glass, RoundedCornerShape(22.dp))
                .border(1.dp, glassBorder, RoundedCornerShape(22.dp))
                .padding(10.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Column(
                modifier = Modifier
                    .weight(0.9f)
                    .fillMaxHeight()
                    .background(
                        if (light) Color.White.copy(alpha = 0.55f) else Color(0xFF0E1621).copy(alpha = 0.7f),
                        RoundedCornerShape(14.dp),
                    )
                    .padding(10.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text("Qchat", color = sand, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                // Draws four placeholder chat rows whose look changes with idx. Avatar alpha is
                // 0.25 + idx·0.08, and the title bar width fraction is 0.7 − idx·0.08. For idx 0
                // that gives 0.25 and 0.70; for idx 3 it gives 0.49 and 0.46.
                repeat(4) { idx ->
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        Box(
                            modifier = Modifier
                                .size(22.dp)
                                .background(Color(0xFF2AABEE).copy(alpha = 0.25f + idx * 0.08f), CircleShape),
                        )
                        Column(Modifier.weight(1f)) {
                            Box(Modifier.fillMaxWidth(0.7f - idx * 0.08f).height(7.dp).background(sand.copy(alpha = 0.35f), RoundedCornerShape(4.dp)))
                            Spacer(Modifier.height(4.dp))
                            Box(Modifier.fillMaxWidth(0.5f).height(5.dp).background(sand.copy(alpha = 0.2f), RoundedCornerShape(3.dp)))
                        }
                    }
                }
            }
            // Weights 0.9 and 1.1 split the row's width left after the 8dp spacing in a 45/55
            // ratio, so the conversation column is a little wider than the list.
            Column(
                modifier = Modifier
                    .weight(1.1f)
                    .fillMaxHeight()
                    .background(
                        if (light) Color.White.copy(alpha = 0.55f) else Color(0xFF0E1621).copy(alpha = 0.7f),
                        RoundedCornerShape(14.dp),
                    )
                    .padding(10.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text("Аня", color = sand, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
                Box(
                    Modifier
                        .fillMaxWidth(0.72f)
                        .height(28.dp)
                        .background(if (light) Color(0xFFDCE8F2) else Color(0xFF1E2A38), RoundedCornerShape(12.dp)),
                )
                // Alignment.End inside the Column pushes this bubble to the right edge, which sets
                // it apart from the left-aligned bubbles above and below it.
                Box(
                    Modifier
                        .align(Alignment.End)
                        .fillMaxWidth(0.62f)
                        .height(28.dp)
                        .background(brandAccent.copy(alpha = 0.35f), RoundedCornerShape(12.dp)),
                )
                Box(
                    Modifier
                        .fillMaxWidth(0.55f)
                        .height(22.dp)
                        .background(if (light) Color(0xFFDCE8F2) else Color(0xFF1E2A38), RoundedCornerShape(12.dp)),
                )
                // The weighted spacer takes all remaining height, so the last box sits at the
                // bottom of the column. Its 999dp corner radius is larger than half its 26dp
                // height, which makes it fully rounded at both ends.
                Spacer(Modifier.weight(1f))
                Box(
                    Modifier
                        .fillMaxWidth()
                        .height(26.dp)
                        .background(sand.copy(alpha = 0.12f), RoundedCornerShape(999.dp)),
                )
            }
        }
        // Fades the preview into the screen background
        Box(
            Modifier
                .matchParentSize()
                .background(
                    Brush.verticalGradient(
                        listOf(
                            Color.Transparent,
                            MaterialTheme.colorScheme.background.copy(alpha = 0.35f),
                            MaterialTheme.colorScheme.background.copy(alpha = 0.92f),
                        ),
                    ),
                ),
        )
    }
}

/**
 * Draws a clickable 44dp outlined box with one line of centred text. The accent flag and the theme
 * together choose among four background, border and text colour combinations, and the accent
 * variants use brandAccent.
 */
@Composable
internal fun AuthAltGlassButton(
    label: String,
    accent: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    val light = isQchatLightTheme()
    Box(
        modifier = modifier
            .height(44.dp)
            .background(
                when {
                    // Branch order matters: the accent cases are checked before the plain light
                    // case, so an accent button in light theme never falls through to the neutral
                    // colour.
                    accent && light -> brandAccent.copy(alpha = 0.12f)
                    accent -> brandAccent.copy(alpha = 0.14f)
                    light -> Color.Black.copy(alpha = 0.04f)
                    else -> Color.White.copy(alpha = 0.07f)
                },
                RoundedCornerShape(14.dp),
            )
            .border(
                1.dp,
                if (accent) brandAccent.copy(alpha = if (light) 0.35f else 0.42f)
                else if (light) Color.Black.copy(alpha = 0.12f) else Color.White.copy(alpha = 0.16f),
                RoundedCornerShape(14.dp),
            )
            .clickable(onClick = onClick)
            .padding(horizontal = 10.dp),
        contentAlignment = Alignment.Center,
    ) {
        // maxLines = 1 with an ellipsis keeps a long label from growing the fixed 44dp height.
        Text(
            label,
            color = when {
                accent && light -> Color(0xFF0B6FA4)
                accent -> Color(0xFF7DD3FC)
                light -> Color(0xFF17212B)
                else -> Color(0xFFE8ECEF)
            },
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * Two dividers with weight 1f share the row's width equally on either side of the text, so the
 * word stays centred whatever its length.
 */
@Composable
internal fun AuthOrDivider() {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The divider colour is a fixed translucent white and does not change with the theme,
        // unlike the text between the dividers.
        HorizontalDivider(modifier = Modifier.weight(1f), color = Color.White.copy(alpha = 0.12f))
        Text(
            "или",
            color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.7f),
            fontSize = 13.sp,
            modifier = Modifier.padding(horizontal = 12.dp),
        )
        HorizontalDivider(modifier = Modifier.weight(1f), color = Color.White.copy(alpha = 0.12f))
    }
}

/**
 * Draws the drawable ic_google_g as a square of the given size with no content description.
 */
@Composable
private fun GoogleGMark(size: Dp) {
    Image(
        painter = painterResource(R.drawable.ic_google_g),
        contentDescription = null,
        modifier = Modifier.size(size),
    )
}

/**
 * Takes the code from an email and passes it to verifyEmailCode. On success it reports through
 * onVerified whether the account is new; on failure it shows the server message. It keeps its own
 * code, loading and error state, so leaving and reopening the screen starts empty.
 */
@Composable
fun EmailCodeVerifyScreen(
    viewModel: AuthViewModel,
    onVerified: (isRegister: Boolean) -> Unit,
    onBack: () -> Unit,
) {
    var code by remember { mutableStateOf("") }
    var loading by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf("") }
    QchatAtmosphere {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .navigationBarsPadding()
                .padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center,
        ) {
            QchatLogo(72.dp)
            Spacer(Modifier.height(16.dp))
            Text("Код из письма", color = MaterialTheme.colorScheme.onBackground, fontSize = 24.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(8.dp))
            // otpEmail is read from the view model when this text composes, so the address shown
            // is whatever the view model holds at that moment.
            Text(
                "Отправлен на ${viewModel.otpEmail}",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(22.dp))
            GlassPanel(modifier = Modifier.fillMaxWidth()) {
                // GlassPanel lays its content in a Box: the column keeps the fields apart.
                Column(Modifier.padding(18.dp)) {
                // The filter keeps digits only and stops at eight. With the button rule below,
                // codes of four to eight digits can be submitted.
                GlassField(
                    value = code,
                    onValueChange = { code = it.filter(Char::isDigit).take(8) },
                    label = "Код из письма",
                    leading = Icons.Outlined.Shield,
                    keyboardType = KeyboardType.NumberPassword,
                )
                if (error.isNotBlank()) Text(error, color = Color(0xFFF87171))
                Spacer(Modifier.height(18.dp))
                // Enabled from four digits upward while nothing is in flight. The callback always
                // clears loading before it chooses between navigation and the error text.
                Button(
                    enabled = code.length >= 4 && !loading,
                    onClick = {
                        error = ""
                        loading = true
                        viewModel.verifyEmailCode(code) { ok, isNewUser, msg ->
                            loading = false
                            // onVerified receives true only for an account the code just created.
                            if (ok) onVerified(isNewUser) else error = msg.orEmpty()
                        }
                    },
                    modifier = Modifier.fillMaxWidth().height(52.dp),
                    shape = RoundedCornerShape(18.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = Color.Transparent, contentColor = Color.White),
                ) {
                    Box(
                        modifier = Modifier.fillMaxSize().background(Brush.horizontalGradient(listOf(QchatPurple, QchatPurpleDeep))),
                        contentAlignment = Alignment.Center,
                    ) {
                        if (loading) CircularProgressIndicator(Modifier.size(22.dp), color = Color.White, strokeWidth = 2.dp)
                        else Text("Подтвердить", color = Color.White, fontWeight = FontWeight.Bold)
                    }
                }
                }
            }
            Spacer(Modifier.height(12.dp))
            TextButton(onClick = onBack) { Text("Назад", color = QchatPurpleSoft) }
        }
    }
}

/**
 * Sends a password-reset code to an email through forgotPassword and calls onCodeSent on success.
 * The email is stored only in local state, so anything the next screen needs must come from the
 * view model.
 */
@Composable
fun ForgotPasswordScreen(
    viewModel: AuthViewModel,
    onCodeSent: () -> Unit,
    onBack: () -> Unit,
) {
    var email by remember { mutableStateOf("") }
    var loading by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf("") }
    QchatAtmosphere {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .navigationBarsPadding()
                .padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center,
        ) {
            QchatLogo(72.dp)
            Spacer(Modifier.height(16.dp))
            Text("Восстановление", color = MaterialTheme.colorScheme.onBackground, fontSize = 24.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(8.dp))
            Text(
                "Код придёт на ваш email",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(22.dp))
            GlassPanel(modifier = Modifier.fillMaxWidth()) {
                // GlassPanel lays its content in a Box: the column keeps the fields apart.
                Column(Modifier.padding(18.dp)) {
                GlassField(
                    value = email,
                    onValueChange = { email = it },
                    label = "E-mail",
                    leading = Icons.Outlined.Mail,
                    keyboardType = KeyboardType.Email,
                )
                if (error.isNotBlank()) Text(error, color = Color(0xFFF87171))
                Spacer(Modifier.height(18.dp))
                // The only requirement is a non-blank field. Unlike code mode on the login screen,
                // isValidEmail is not applied, so the format is left to the server.
                Button(
                    enabled = email.isNotBlank() && !loading,
                    onClick = {
                        error = ""
                        loading = true
                        viewModel.forgotPassword(email) { ok, msg ->
                            loading = false
                            if (ok) onCodeSent() else error = msg.orEmpty()
                        }
                    },
                    modifier = Modifier.fillMaxWidth().height(52.dp),
                    shape = RoundedCornerShape(18.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = Color.Transparent, contentColor = Color.White),
                ) {
                    Box(
                        modifier = Modifier.fillMaxSize().background(Brush.horizontalGradient(listOf(QchatPurple, QchatPurpleDeep))),
                        contentAlignment = Alignment.Center,
                    ) {
                        if (loading) CircularProgressIndicator(Modifier.size(22.dp), color = Color.White, strokeWidth = 2.dp)
                        else {
                            Icon(Icons.Outlined.Mail, null, tint = Color.White)
                            Spacer(Modifier.width(8.dp))
                            Text("Получить код", color = Color.White, fontWeight = FontWeight.Bold)
                        }
                    }
                }
                }
            }
            Spacer(Modifier.height(12.dp))
            TextButton(onClick = onBack) { Text("Назад", color = QchatPurpleSoft) }
        }
    }
}

/**
 * Completes a password reset with an emailed code and a new password, and can ask for a fresh
 * code. The email field starts from viewModel.resetEmail and is written back there before
 * resetPassword is called.
 */
@Composable
fun ResetPasswordScreen(
    viewModel: AuthViewModel,
    onDone: () -> Unit,
    onBack: () -> Unit,
) {
    // remember has no key, so resetEmail is read once when the screen first composes. Later
    // changes to viewModel.resetEmail do not update the field.
    var email by remember { mutableStateOf(viewModel.resetEmail) }
    var code by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var loading by remember { mutableStateOf(false) }
    // Kept apart from loading, so a resend request does not disable the save button and a save
    // does not disable the resend link.
    var resending by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf("") }
    // info holds the success note from a resend. Both info and error are cleared at the start of
    // each resend and each save, so only the latest result shows.
    var info by remember { mutableStateOf("") }
    QchatAtmosphere {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .navigationBarsPadding()
                .verticalScroll(rememberScrollState())
                .padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center,
        ) {
            QchatLogo(72.dp)
            Spacer(Modifier.height(16.dp))
            Text("Новый пароль", color = MaterialTheme.colorScheme.onBackground, fontSize = 24.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(8.dp))
            Text(
                "Код из последнего письма. Старые письма не подходят.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(22.dp))
            GlassPanel(modifier = Modifier.fillMaxWidth()) {
                // GlassPanel lays its content in a Box: the column keeps the fields apart.
                Column(Modifier.padding(18.dp)) {
                GlassField(
                    value = email,
                    onValueChange = { email = it },
                    label = "E-mail",
                    leading = Icons.Outlined.Mail,
                    keyboardType = KeyboardType.Email,
                )
                // The resend link appears once an address is known, either from the view model or
                // typed into the field.
                if (viewModel.resetEmail.isNotBlank() || email.isNotBlank()) {
                    TextButton(
                        enabled = !resending,
                        onClick = {
                            error = ""
                            info = ""
                            resending = true
                            viewModel.forgotPassword(email) { ok, msg ->
                                resending = false
                                if (ok) info = "Новый код отправлен" else error = msg.orEmpty()
                            }
                        },
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        Text(
                            if (resending) "Отправка…" else "Отправить код повторно",
                            color = QchatPurpleSoft,
                        )
                    }
                }
                Spacer(Modifier.height(10.dp))
                // Same digit filter as the verify screen: non-digits are removed and at most eight
                // digits are kept.
                GlassField(
                    value = code,
                    onValueChange = { code = it.filter(Char::isDigit).take(8) },
                    label = "Код из письма",
                    leading = Icons.Outlined.Shield,
                    keyboardType = KeyboardType.NumberPassword,
                )
                Spacer(Modifier.height(10.dp))
                GlassField(
                    value = password,
                    onValueChange = { password = it },
                    label = "Новый пароль",
                    leading = Icons.Outlined.Lock,
                    visualTransformation = PasswordVisualTransformation(),
                )
                if (info.isNotBlank()) Text(info, color = Color(0xFF86EFAC))
                if (error.isNotBlank()) Text(error, color = Color(0xFFF87171))
                Spacer(Modifier.height(18.dp))
                // Needs a code of at least four digits, a password of at least four characters and
                // a non-blank email. resetPassword is not given the address, so the field's value
                // is stored into viewModel.resetEmail right before the call.
                Button(
                    enabled = code.length >= 4 && password.length >= 4 && email.isNotBlank() && !loading,
                    onClick = {
                        error = ""
                        info = ""
                        loading = true
                        viewModel.resetEmail = email
                        viewModel.resetPassword(code, password) { ok, msg ->
                            loading = false
                            if (ok) onDone() else error = msg.orEmpty()
                        }
                    },
                    modifier = Modifier.fillMaxWidth().height(52.dp),
                    shape = RoundedCornerShape(18.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = Color.Transparent, contentColor = Color.White),
                ) {
                    Box(
                        modifier = Modifier.fillMaxSize().background(Brush.horizontalGradient(listOf(QchatPurple, QchatPurpleDeep))),
                        contentAlignment = Alignment.Center,
                    ) {
                        if (loading) CircularProgressIndicator(Modifier.size(22.dp), color = Color.White, strokeWidth = 2.dp)
                        else Text("Сохранить пароль", color = Color.White, fontWeight = FontWeight.Bold)
                    }
                }
                }
            }
            Spacer(Modifier.height(12.dp))
            TextButton(onClick = onBack) { Text("Назад", color = QchatPurpleSoft) }
        }
    }
}

/**
 * Draws a selectable 44dp tile on a clickable Surface. When selected, it uses brandAccent for
 * fill, border and text; otherwise it uses theme-dependent neutral tones. The caller owns
 * selection and passes it in as selected.
 */
@Composable
internal fun ModeChip(label: String, selected: Boolean, modifier: Modifier, onClick: () -> Unit) {
    val light = isQchatLightTheme()
    Surface(
        onClick = onClick,
        modifier = modifier.height(44.dp),
        shape = RoundedCornerShape(14.dp),
        color = if (selected) brandAccent.copy(alpha = if (light) 0.14f else 0.22f)
        else if (light) MaterialTheme.colorScheme.surfaceVariant else Color.White.copy(alpha = 0.04f),
        border = BorderStroke(
            1.dp,
            if (selected) brandAccent.copy(alpha = 0.55f)
            else if (light) MaterialTheme.colorScheme.outline.copy(alpha = 0.75f) else Color.White.copy(alpha = 0.1f),
        ),
    ) {
        Box(contentAlignment = Alignment.Center, modifier = Modifier.fillMaxSize()) {
            Text(
                label,
                color = if (selected) brandAccent else MaterialTheme.colorScheme.onSurfaceVariant,
                fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Medium,
            )
        }
    }
}

/**
 * Wraps OutlinedTextField with fixed full width, a single line, a 16dp rounded shape and
 * theme-aware colours, so all auth inputs look alike. Callers control only the value, the change
 * handler, the label, the optional icons, the keyboard type and the visual transformation.
 */
@Composable
internal fun GlassField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    leading: ImageVector? = null,
    keyboardType: KeyboardType = KeyboardType.Text,
    visualTransformation: VisualTransformation = VisualTransformation.None,
    trailing: (@Composable () -> Unit)? = null,
) {
    val light = isQchatLightTheme()
    // The leading slot stays null when no icon is given, so the field reserves no icon space. The
    // trailing slot is passed through unchanged.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth(),
        label = { Text(label) },
        leadingIcon = leading?.let { { Icon(it, null, tint = MaterialTheme.colorScheme.onSurfaceVariant) } },
        trailingIcon = trailing,
        visualTransformation = visualTransformation,
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
        shape = RoundedCornerShape(16.dp),
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = MaterialTheme.colorScheme.onSurface,
            unfocusedTextColor = MaterialTheme.colorScheme.onSurface,
            focusedContainerColor = if (light) MaterialTheme.colorScheme.background else Color.White.copy(alpha = 0.04f),
            unfocusedContainerColor = if (light) MaterialTheme.colorScheme.background else Color.White.copy(alpha = 0.04f),
            focusedBorderColor = brandAccent.copy(alpha = 0.85f),
            unfocusedBorderColor = if (light) MaterialTheme.colorScheme.outline.copy(alpha = 0.9f) else Color.White.copy(alpha = 0.14f),
            cursorColor = brandAccent,
            focusedLabelColor = brandAccent,
            unfocusedLabelColor = MaterialTheme.colorScheme.onSurfaceVariant,
            focusedPlaceholderColor = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.75f),
            unfocusedPlaceholderColor = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.65f),
        ),
        singleLine = true,
    )
}

/**
 * Exposes the private isValidEmail check inside the module under another name, with the same
 * result.
 */
internal fun isPlausibleEmail(email: String): Boolean = isValidEmail(email)

/**
 * Normalises the input before checking it, then rejects it on length, '@' count or the regex
 * pattern.
 */
private fun isValidEmail(email: String): Boolean {
    val e = email.trim().lowercase()
    if (e.length !in 5..254 || e.count { it == '@' } != 1) return false
    return Regex("^[a-z0-9._%+\\-]+@[a-z0-9.\\-]+\\.[a-z]{2,}$").matches(e)
}

/** Longest login the register form sends, as util.UsernameNorm's format allows (3 to 32). */
internal fun qchatUsernameMaxLength(): Int = 32
