/*
 * Asks for the password and a typed confirmation word, then requests account deletion through
 * AuthViewModel. All input lives in local remembered state. The delete button turns on only when
 * no request is running, the password is non-empty, and the trimmed confirmation equals
 * DELETE_WORD in any letter case. One callback ends the request: on success it calls onDeleted,
 * and on failure it shows an error message.
 */
package com.wellalix.app.ui.settings

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.wellalix.app.ui.auth.AuthViewModel

/** The word the user types to confirm; it is sent along with the password. */
private const val DELETE_WORD = "УДАЛИТЬ"

/**
 * Deletes the account after the password and the typed confirmation word; [onDeleted] runs once
 * the server has deleted it and the app has signed out.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DeleteAccountScreen(authViewModel: AuthViewModel, onBack: () -> Unit, onDeleted: () -> Unit) {
    // Held with remember, not rememberSaveable, so the typed values are lost if the activity is
    // recreated.
    var password by remember { mutableStateOf("") }
    var confirmation by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    // An empty string means no error. The error line is drawn only when this is non-empty.
    var error by remember { mutableStateOf("") }
    Scaffold(topBar = {
        TopAppBar(
            title = { Text("Удаление аккаунта") },
            navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null) } },
        )
    }) { padding ->
        Column(Modifier.padding(padding).padding(16.dp).verticalScroll(rememberScrollState())) {
            Text("Профиль, сообщения и подписки будут удалены безвозвратно.")
            // Editing the password clears any shown error, so a failure message from the last
            // attempt does not stay. Editing the confirmation field leaves the error in place.
            OutlinedTextField(
                value = password,
                onValueChange = { password = it; error = "" },
                label = { Text("Пароль") },
                visualTransformation = PasswordVisualTransformation(),
                modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
            )
            // This field is not masked. Its trimmed text is sent exactly as typed, so the server
            // receives the user's own letter case.
            OutlinedTextField(
                value = confirmation,
                onValueChange = { confirmation = it },
                label = { Text("Введите $DELETE_WORD") },
                modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
            )
            // The error text uses the theme's error colour, which matches the red delete button
            // below.
            if (error.isNotEmpty()) Text(error, color = MaterialTheme.colorScheme.error)
            // busy is set before the call so the button disables at once, and the callback clears
            // it before either branch runs. The enabled check accepts " удалить " because it trims
            // the input and ignores case.
            Button(
                onClick = {
                    busy = true
                    authViewModel.deleteAccount(password, confirmation.trim()) { ok, msg ->
                        busy = false
                        // A null or blank message falls back to a fixed text. For example, null
                        // becomes "", and ifBlank then gives "Не удалось удалить аккаунт".
                        if (ok) onDeleted() else error = msg.orEmpty().ifBlank { "Не удалось удалить аккаунт" }
                    }
                },
                enabled = !busy && password.isNotEmpty() && confirmation.trim().equals(DELETE_WORD, ignoreCase = true),
                colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error),
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Удалить аккаунт") }
        }
    }
}
