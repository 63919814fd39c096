/*
 * Lets the signed-in user turn TOTP two-factor sign-in on or off. A local enabled flag switches
 * the screen between a disable form and a setup form. The setup form shows its key, link text and
 * code field only once the view model's totpSetup state holds a value. The message state is passed
 * to the setup callback and to the enable and disable click handlers. It is shown under whichever
 * form is visible.
 */
package com.wellalix.app.ui.settings

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel

/**
 * Two-factor (TOTP) settings. While 2FA is off the user asks for a key (setupTotp), adds it to an
 * authenticator app and confirms with its six-digit code; while on, a current code turns it off.
 * The enabled flag starts from the signed-in user and then follows the results.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TwoFactorSettingsScreen(
    onBack: () -> Unit,
    viewModel: SettingsViewModel = hiltViewModel(),
) {
    // currentUser can be null before the user loads; the enabled flag below then starts false.
    val user by viewModel.currentUser.collectAsState()
    val setup by viewModel.totpSetup.collectAsState()
    // Keyed on the user id, so the flag is read from totpEnabled again only when the id changes,
    // including the first change from null to a loaded user. Later emissions for the same user
    // leave whatever the flag holds untouched.
    val twoFaEnabled = remember(user?.id) { mutableStateOf(user?.totpEnabled == true) }
    // The enable code and the disable code are separate states, so digits typed in one form never
    // show up in the other.
    val code = remember { mutableStateOf("") }
    val disableCode = remember { mutableStateOf("") }
    // Any text that is not blank here shows under the form.
    val message = remember { mutableStateOf("") }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Двухфакторная защита") },
                navigationIcon = { BackIconButton(onBack).Content() },
            )
        },
    ) { padding ->
        Column(
            Modifier.fillMaxSize().padding(padding).padding(16.dp).verticalScroll(rememberScrollState()),
        ) {
            Text(
                if (twoFaEnabled.value) "2FA включена: при входе нужен код из приложения-аутентификатора."
                else "2FA выключена. Включите, чтобы при входе запрашивался код из приложения-аутентификатора.",
                color = MaterialTheme.colorScheme.secondary, fontSize = 14.sp,
            )
            Spacer(Modifier.height(16.dp))
            // Only one of the two forms is composed at a time. The local flag chooses it, not the
            // user object.
            if (twoFaEnabled.value) {
                OutlinedTextField(
                    value = disableCode.value,
                    onValueChange = DisableCodeInputFilter(disableCode),
                    label = { Text("Код для отключения") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                Spacer(Modifier.height(12.dp))
                // Enabled only when the field holds exactly six characters; the input filter
                // decides what reaches the field.
                OutlinedButton(
                    onClick = DisableTotpClick(viewModel, disableCode, message, twoFaEnabled, code),
                    enabled = disableCode.value.length == 6,
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("Отключить 2FA") }
            } else {
                // Copied into a local val so the null check smart-casts; a property delegated with
                // by cannot be smart-cast.
                val s = setup
                if (s == null) {
                    // Only a failure writes to the message here. On success nothing is written,
                    // and the key form appears once totpSetup emits a non-null value.
                    Button(
                        onClick = { viewModel.setupTotp { ok, msg -> if (!ok) message.value = msg } },
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text("Получить ключ") }
                } else {
                    Text("Ключ для приложения-аутентификатора", fontWeight = FontWeight.SemiBold)
                    // SelectionContainer lets the user long-press and copy the secret for manual
                    // entry in an authenticator app.
                    SelectionContainer { Text(s.secret, fontFamily = FontFamily.Monospace, fontSize = 16.sp) }
                    Spacer(Modifier.height(6.dp))
                    // TotpUriTextContent(s) returns a composable lambda, which is invoked in place
                    // here.
                    TotpUriTextContent(s)()
                    Spacer(Modifier.height(16.dp))
                    OutlinedTextField(
                        value = code.value,
                        onValueChange = CodeInputFilter(code),
                        label = { Text("Код из приложения") },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                    )
                    Spacer(Modifier.height(12.dp))
                    // Like the disable button, it is enabled only at exactly six characters.
                    Button(
                        onClick = EnableTotpClick(viewModel, code, message, twoFaEnabled),
                        enabled = code.value.length == 6,
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text("Включить 2FA") }
                }
            }
            // isNotBlank hides a message that is empty or holds only whitespace.
            if (message.value.isNotBlank()) {
                Spacer(Modifier.height(12.dp))
                Text(message.value, fontSize = 13.sp)
            }
        }
    }
}
