/*
 * Shows a prompt that fills in the user's phone number and saves it with contact syncing turned
 * on. The invoke composable draws the form from caller-owned MutableState values and writes back
 * to them. Typing updates phone and clears error and hint. The main button either requests phone
 * permissions, or, when one is already granted, tries to detect the number, falls back to a hint
 * picker, and then calls AuthRepository.updatePhone inside the supplied scope. loading and
 * detecting together disable both buttons and choose the main button's label, and onSaved runs
 * only after updatePhone returns normally.
 */
package com.wellalix.app.ui.contacts

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.activity.result.IntentSenderRequest
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Contacts
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material.icons.filled.PhoneAndroid
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.wellalix.app.data.repository.AuthRepository
import com.wellalix.app.ui.theme.brandAccent

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Keeps no state of its own: every MutableState passed in belongs to the caller, and writing to
 * one here is what redraws the prompt. Both launchers arrive already registered, so the outcome of
 * phonePermissionLauncher is handled by the callback given where it was registered, not in this
 * class. activity may be null and is handed unchanged to PhoneHintLauncher.requestHint.
 */
@Suppress("FunctionName")
class PhoneSyncPromptContent(
    private val onDismiss: () -> Unit,
    private val phone: MutableState<String>,
    private val hint: MutableState<String>,
    private val error: MutableState<String>,
    private val loading: MutableState<Boolean>,
    private val detecting: MutableState<Boolean>,
    private val context: Context,
    private val phonePermissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    private val scope: CoroutineScope,
    private val authRepository: AuthRepository,
    private val onSaved: (String) -> Unit,
    private val activity: Activity?,
    private val phoneHintLauncher: ManagedActivityResultLauncher<IntentSenderRequest, ActivityResult>,
) {

    /**
     * Calling the instance like a function draws the prompt. Because it reads phone, hint, error,
     * loading and detecting, a change to any of them recomposes it.
     */
    @Composable
    operator fun invoke() {
        Column(
            modifier = Modifier.padding(horizontal = 22.dp, vertical = 24.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The round badge has a three-stop gradient behind a white contacts icon. The icon is
            // decorative, so its contentDescription is null.
            Box(
                modifier = Modifier
                    .size(88.dp)
                    .clip(CircleShape)
                    .background(
                        Brush.linearGradient(
                            listOf(
                                brandAccent.copy(alpha = 0.95f),
                                brandAccent.copy(alpha = 0.55f),
                                Color(0xFF1FA2FF).copy(alpha = 0.75f),
                            ),
                        ),
                    ),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    Icons.Default.Contacts,
                    contentDescription = null,
                    modifier = Modifier.size(40.dp),
                    tint = Color.White,
                )
            }
            Spacer(Modifier.height(18.dp))
            Text(
                text = "Найдите друзей в Qchat",
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(8.dp))
            Text(
                text = "Нажмите «Разрешить» — подставим номер с телефона. " +
                    "Друзья из книги смогут найти вас после синхронизации контактов.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 14.sp,
                textAlign = TextAlign.Center,
                lineHeight = 20.sp,
            )
            Spacer(Modifier.height(18.dp))
            OutlinedTextField(
                value = phone.value,
                onValueChange = remember {
                    { v: String ->
                        phone.value = v
                        // Any edit clears both the error and the hint, so a message about an
                        // earlier number or a failed save never stays under new input.
                        error.value = ""
                        hint.value = ""
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Номер телефона") },
                placeholder = { Text("+7XXXXXXXXXX") },
                leadingIcon = { Icon(Icons.Default.Phone, contentDescription = null) },
                supportingText = if (hint.value.isNotBlank()) {
                    {
                        Text(
                            hint.value,
                            fontSize = 12.sp,
                            color = MaterialTheme.colorScheme.primary,
                        )
                    }
                } else {
                    // Passing null instead of an empty lambda leaves the field without a
                    // supporting-text slot, so it takes no extra height while there is no hint.
                    null
                },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                singleLine = true,
                shape = RoundedCornerShape(16.dp),
            )
            // The error line and the spacer above it appear only for a non-blank message, so an
            // empty error takes no space.
            if (error.value.isNotBlank()) {
                Spacer(Modifier.height(8.dp))
                Text(
                    error.value,
                    color = MaterialTheme.colorScheme.error,
                    fontSize = 13.sp,
                )
            }
            Spacer(Modifier.height(18.dp))
            Button(
                // Uses the device number when phone permissions are granted, otherwise asks for them.
                onClick = {
                    fun runSave() {
                        // The number is read and trimmed when the save starts. For example, "
                        // +79991234567 " becomes "+79991234567". Whitespace-only input becomes
                        // empty and is sent as phone = null, while syncContacts is still true.
                        val suggested = phone.value.trim()
                        scope.launch {
                            // Setting loading inside the coroutine disables both buttons and shows
                            // the saving label until the finally block runs.
                            loading.value = true
                            error.value = ""
                            try {
                                authRepository.updatePhone(
                                    phone = if (suggested.isBlank()) null else suggested,
                                    syncContacts = true,
                                )
                                // This line is reached only if updatePhone returns normally.
                                // onSaved gets the trimmed text, which is an empty string rather
                                // than null when no number was entered.
                                onSaved(suggested)
                            } catch (c: CancellationException) {
                                // Cancellation is rethrown so that cancelling the scope ends the
                                // coroutine instead of being shown to the user as a save error.
                                // The finally block still runs.
                                throw c
                            } catch (t: Throwable) {
                                // The exception's own message is shown when it has one, and the
                                // fixed text is used only when the message is null.
                                error.value = t.message ?: "Не удалось сохранить номер"
                            } finally {
                                // Resetting loading in finally re-enables the buttons after
                                // success, failure or cancellation alike.
                                loading.value = false
                            }
                        }
                    }

                    if (
                        context.checkSelfPermission(Manifest.permission.READ_PHONE_NUMBERS) ==
                        PackageManager.PERMISSION_GRANTED ||
                        context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) ==
                        PackageManager.PERMISSION_GRANTED
                    ) {
                        // Either granted permission is enough to attempt detection. Only when both
                        // are missing does the else branch ask for them.
                        scope.launch {
                            detecting.value = true
                            error.value = ""
                            // Only a Success result fills the field directly. Any other result
                            // goes to the hint picker. On that path, detecting is cleared here
                            // only through onUnavailable, which then saves whatever the field
                            // already holds.
                            when (val detected = detectPhoneNumber(context)) {
                                is PhoneDetectResult.Success -> {
                                    phone.value = detected.phone
                                    hint.value = "Номер подставлен с телефона"
                                    // detecting is cleared before runSave, so the button label
                                    // moves from the detecting text straight to the saving text.
                                    // runSave starts its own coroutine, so this one finishes
                                    // immediately.
                                    detecting.value = false
                                    runSave()
                                }
                                else ->
                                    PhoneHintLauncher.requestHint(
                                        activity = activity,
                                        launcher = phoneHintLauncher,
                                        onUnavailable = {
                                            detecting.value = false
                                            runSave()
                                        },
                                    )
                            }
                        }
                    } else {
                        // Both permissions are requested together. This click does nothing else,
                        // so neither detection nor saving starts from this branch.
                        phonePermissionLauncher.launch(
                            arrayOf(
                                Manifest.permission.READ_PHONE_NUMBERS,
                                Manifest.permission.READ_PHONE_STATE,
                            ),
                        )
                    }
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(52.dp),
                enabled = !loading.value && !detecting.value,
                shape = RoundedCornerShape(16.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = brandAccent,
                ),
            ) {
                // detecting is checked before loading, so if both were true the detecting label
                // would win. The else branch shows the idle label only when neither flag is set.
                when {
                    detecting.value -> {
                        CircularProgressIndicator(
                            Modifier.size(22.dp),
                            color = Color.Black,
                            strokeWidth = 2.5.dp,
                        )
                        Spacer(Modifier.size(10.dp))
                        Text("Определяем номер…", fontWeight = FontWeight.Bold)
                    }
                    loading.value -> {
                        CircularProgressIndicator(
                            Modifier.size(22.dp),
                            color = Color.Black,
                            strokeWidth = 2.5.dp,
                        )
                        Spacer(Modifier.size(10.dp))
                        Text("Сохраняем…", fontWeight = FontWeight.Bold)
                    }
                    else -> {
                        Icon(Icons.Default.PhoneAndroid, null, Modifier.size(20.dp))
                        Spacer(Modifier.size(8.dp))
                        Text("Разрешить", fontWeight = FontWeight.Bold)
                    }
                }
            }
            Spacer(Modifier.height(8.dp))
            // The dismiss button follows the same enabled rule as the main button, so the prompt
            // cannot be closed with it while detection or a save is running.
            TextButton(
                onClick = onDismiss,
                enabled = !loading.value && !detecting.value,
            ) {
                Text("Не сейчас")
            }
            Spacer(Modifier.height(4.dp))
            // This footer is static text and does not depend on any of the shared state.
            Text(
                text = "Номер можно добавить позже в профиле. Синхронизация книги — во вкладке «Контакты».",
                color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.75f),
                fontSize = 12.sp,
                textAlign = TextAlign.Center,
                lineHeight = 16.sp,
            )
        }
    }
}
