/*
 * Shows a dialog that gets the user's phone number and saves it to the profile, plus a card that
 * starts phone-book contact sync. The dialog first uses a non-blank number already in the field or
 * read from the SIM. Otherwise it asks for the phone permissions, then opens the system
 * phone-number hint picker, and finally leaves manual entry. The remembered state holders phone,
 * loading, detecting, error and phoneHint are shared by the local functions, both result launchers
 * and the top-level launchPhoneHint, which gets them as parameters. The hint launcher has to be
 * declared before the permission launcher, because the permission callback passes it on.
 */
package com.wellalix.app.ui.contacts

import android.Manifest
import android.app.Activity
import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResult
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.google.android.gms.auth.api.identity.GetPhoneNumberHintIntentRequest
import com.google.android.gms.auth.api.identity.Identity
import com.wellalix.app.data.repository.AuthRepository
import com.wellalix.app.media.PhoneBookHelper
import com.wellalix.app.ui.components.LiquidGlassShimmerOverlay
import com.wellalix.app.ui.components.isQchatLightTheme
import com.wellalix.app.ui.theme.brandAccent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Диалог запроса номера телефона: SIM → Google Phone Hint → ручной ввод.
 */
@Composable
fun PhoneSyncPromptDialog(
    authRepository: AuthRepository,
    initialPhone: String? = null,
    onDismiss: () -> Unit,
    onSaved: (String) -> Unit,
) {
    val context = LocalContext.current
    // Null when the composable is not hosted directly by an Activity; launchPhoneHint then skips
    // the picker and asks for manual entry.
    val activity = context as? Activity
    val scope = rememberCoroutineScope()
    // The seed order is a non-blank initialPhone, then the SIM number, then empty. It is
    // remembered without keys, so a later initialPhone passed to the same dialog instance does not
    // replace it.
    val phone = remember {
        mutableStateOf(
            initialPhone?.takeIf { it.isNotBlank() }
                ?: PhoneBookHelper.ownPhoneNumber(context)
                ?: ""
        )
    }
    // loading marks a save in flight and detecting marks the permission or hint flow; either one
    // turns the button into a spinner and blocks clicks.
    val loading = remember { mutableStateOf(false) }
    val detecting = remember { mutableStateOf(false) }
    // A blank error or phoneHint hides its text line in the dialog.
    val error = remember { mutableStateOf("") }
    val phoneHint = remember { mutableStateOf("") }

    // Overwrites the field and messages only when normalization gives a non-blank value, so a null
    // or unusable number leaves the current input as it is.
    fun applyDetectedPhone(raw: String?) {
        val normalized = PhoneBookHelper.normalizeForProfile(raw.orEmpty())
        if (!normalized.isNullOrBlank()) {
            phone.value = normalized
            error.value = ""
            phoneHint.value = "Номер определён автоматически"
        }
    }

    // Both busy flags are cleared on each path, so every detection branch that ends here makes the
    // button usable again.
    fun savePhone(raw: String) {
        val normalized = PhoneBookHelper.normalizeForProfile(raw)
        // An invalid number stops here with an error and no repository call.
        if (normalized.isNullOrBlank()) {
            error.value = "Укажите корректный номер"
            detecting.value = false
            loading.value = false
            return
        }
        loading.value = true
        detecting.value = false
        error.value = ""
        // This runs in the composition scope, so closing the dialog cancels a pending save. The
        // repository call runs on the IO dispatcher, and state is updated after switching back.
        scope.launch {
            val saved = withContext(Dispatchers.IO) {
                updatePhone(authRepository, normalized)
            }
            loading.value = false
            saved
                .onSuccess { onSaved(normalized) }
                .onFailure {
                    // A null or blank exception message falls back to the generic save-failed
                    // text.
                    error.value = it.message?.takeIf { message -> message.isNotBlank() }
                        ?: "Не удалось сохранить номер"
                }
        }
    }

    val phoneHintLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartIntentSenderForResult(),
    ) { result ->
        detecting.value = false
        // A cancelled or failed picker is not final: a number read from the SIM is still applied
        // and saved immediately.
        if (result.resultCode != Activity.RESULT_OK) {
            val own = PhoneBookHelper.ownPhoneNumber(context)
            if (!own.isNullOrBlank()) {
                applyDetectedPhone(own)
                savePhone(own)
            } else {
                phoneHint.value = "Выберите номер из списка или введите вручную"
            }
            return@rememberLauncherForActivityResult
        }
        // Reading the picked number can throw, for example when the data holds no number.
        // runCatching turns that into null, and it is also null without an Activity, so the SIM
        // fallback runs next.
        val fromHint = runCatching {
            activity?.let { Identity.getSignInClient(it).getPhoneNumberFromIntent(result.data) }
        }.getOrNull()
        val fromSim = fromHint ?: PhoneBookHelper.ownPhoneNumber(context)
        if (!fromSim.isNullOrBlank()) {
            applyDetectedPhone(fromSim)
            savePhone(fromSim)
        } else {
            phoneHint.value = "Не удалось определить номер — введите вручную"
        }
    }

    val phonePermissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { granted ->
        val canRead = granted.values.any { it } || PhoneBookHelper.hasPhonePermission(context)
        if (canRead) {
            // A SIM number found here only fills the field. The hint picker is still launched
            // below, and a denial also goes on to the picker.
            applyDetectedPhone(PhoneBookHelper.ownPhoneNumber(context))
        }
        launchPhoneHint(
            activity = activity,
            detecting = detecting,
            phoneHint = phoneHint,
            error = error,
            phoneHintLauncher = phoneHintLauncher,
            context = context,
            applyDetectedPhone = ::applyDetectedPhone,
            savePhone = ::savePhone,
        )
    }

    // Handler for the Continue button. A field that already normalizes to non-null is saved
    // directly with no detection. A non-null but blank normalization also goes to savePhone, which
    // shows the error.
    fun startDetectAndContinue() {
        if (PhoneBookHelper.normalizeForProfile(phone.value) != null) {
            savePhone(phone.value)
            return
        }
        detecting.value = true
        error.value = ""
        phoneHint.value = "Определяем номер…"
        val permissions = arrayOf(
            Manifest.permission.READ_PHONE_NUMBERS,
            Manifest.permission.READ_PHONE_STATE,
        )
        // With permission, the SIM is read synchronously. If it yields a valid number, it is saved
        // at once; if not, the picker opens.
        if (PhoneBookHelper.hasPhonePermission(context)) {
            applyDetectedPhone(PhoneBookHelper.ownPhoneNumber(context))
            if (PhoneBookHelper.normalizeForProfile(phone.value) != null) {
                savePhone(phone.value)
            } else {
                // SIM не подставил номер — сразу звоним PhoneHint
                launchPhoneHint(
                    activity = activity,
                    detecting = detecting,
                    phoneHint = phoneHint,
                    error = error,
                    phoneHintLauncher = phoneHintLauncher,
                    context = context,
                    applyDetectedPhone = ::applyDetectedPhone,
                    savePhone = ::savePhone,
                )
            }
        } else {
            // Without permission, the request result continues in phonePermissionLauncher's
            // callback.
            phonePermissionLauncher.launch(permissions)
        }
    }

    // Runs once when the dialog enters composition and only fills an empty field.
    LaunchedEffect(Unit) {
        if (phone.value.isNotBlank()) return@LaunchedEffect
        val detected = withContext(Dispatchers.IO) { ownPhoneNumberOrEmpty(context) }
        // Checked again after the background read because the user may have typed in the meantime,
        // and typed text must not be replaced.
        if (phone.value.isNotBlank()) return@LaunchedEffect
        phone.value = detected
        if (detected.isNotBlank()) {
            phoneHint.value = "Номер подставлен с SIM"
        }
    }

    // Turning off the platform default width lets the Surface span the screen minus its 22dp side
    // padding.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 22.dp),
            shape = RoundedCornerShape(28.dp),
            color = MaterialTheme.colorScheme.surface,
            tonalElevation = 6.dp,
            shadowElevation = 12.dp,
        ) {
            Column(
                modifier = Modifier.padding(horizontal = 24.dp, vertical = 26.dp),
                verticalArrangement = Arrangement.spacedBy(18.dp),
            ) {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    Text(
                        text = "Ваш номер телефона, пожалуйста",
                        color = MaterialTheme.colorScheme.onSurface,
                        style = MaterialTheme.typography.headlineSmall,
                        fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Start,
                    )
                    Text(
                        text = "Мы автоматически получим номер из SIM и сохраним в профиль. Если не получится — откроется системное окно выбора номера.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    if (phoneHint.value.isNotBlank()) {
                        Text(
                            text = phoneHint.value,
                            color = MaterialTheme.colorScheme.primary,
                            style = MaterialTheme.typography.bodySmall,
                            fontWeight = FontWeight.Medium,
                        )
                    }
                }
                // Manual entry, the step after the SIM and the phone-number hint.
                OutlinedTextField(
                    value = phone.value,
                    onValueChange = { onPhoneChanged(phone, error, phoneHint, it) },
                    label = { Text("Номер телефона") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                Spacer(modifier = Modifier.height(2.dp))
                // enabled is always true here; the button becomes inactive only through the
                // loading flags.
                ContinueWhiteButton(
                    text = "Продолжить",
                    loading = loading.value || detecting.value,
                    enabled = true,
                    onClick = { startDetectAndContinue() },
                )
                if (error.value.isNotBlank()) {
                    Text(
                        text = error.value,
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall,
                        textAlign = TextAlign.Center,
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
            }
        }
    }
}

/** The dialog's main action: a white pill with dark text that shows a spinner while [loading]. */
@Composable
private fun ContinueWhiteButton(text: String, loading: Boolean, enabled: Boolean, onClick: () -> Unit) {
    // Clicks are ignored while loading, which prevents a second save or detection from starting
    // during one in progress.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(52.dp)
            .clip(RoundedCornerShape(26.dp))
            .background(Color.White)
            .clickable(enabled = enabled && !loading, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        if (loading) {
            CircularProgressIndicator(modifier = Modifier.size(22.dp), color = Color.Black, strokeWidth = 2.dp)
        } else {
            Text(text = text, color = Color.Black, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
        }
    }
}

/**
 * Lives outside the composable, so it receives the dialog's state and callbacks explicitly.
 * Without an Activity it ends detection and asks for manual entry. Otherwise it requests a hint
 * PendingIntent and launches it through phoneHintLauncher, whose callback handles the picked
 * number. If either the request or the launch fails, it falls back to the SIM number, saving it
 * when present.
 */
private fun launchPhoneHint(
    activity: Activity?,
    detecting: MutableState<Boolean>,
    phoneHint: MutableState<String>,
    error: MutableState<String>,
    phoneHintLauncher: ManagedActivityResultLauncher<IntentSenderRequest, ActivityResult>,
    context: Context,
    applyDetectedPhone: (String?) -> Unit,
    savePhone: (String) -> Unit,
) {
    if (activity == null) {
        detecting.value = false
        phoneHint.value = "Введите номер вручную"
        return
    }
    detecting.value = true
    error.value = ""
    val request = GetPhoneNumberHintIntentRequest.builder().build()
    Identity.getSignInClient(activity)
        .getPhoneNumberHintIntent(request)
        .addOnSuccessListener { pendingIntent ->
            runCatching {
                phoneHintLauncher.launch(
                    IntentSenderRequest.Builder(pendingIntent.intentSender).build(),
                )
            }.onFailure {
                // detecting is cleared before the fallback. In the failure listener below it is
                // cleared only on the empty branch, because savePhone clears it on the other path.
                detecting.value = false
                val fallback = PhoneBookHelper.ownPhoneNumber(context)
                if (!fallback.isNullOrBlank()) {
                    applyDetectedPhone(fallback)
                    savePhone(fallback)
                } else {
                    phoneHint.value = "Введите номер вручную"
                }
            }
        }
        .addOnFailureListener {
            val fallback = PhoneBookHelper.ownPhoneNumber(context)
            if (!fallback.isNullOrBlank()) {
                applyDetectedPhone(fallback)
                savePhone(fallback)
            } else {
                detecting.value = false
                phoneHint.value = "Введите номер вручную — система не отдала его автоматически"
            }
        }
}

/**
 * Карточка запуска синхронизации телефонной книги с поиском контактов в Qchat.
 */
@Composable
fun ContactsSyncCard(
    syncing: Boolean,
    lastCount: Int?,
    onSync: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The same shape is used for clip, background and border so that all three share one outline.
    val shape = RoundedCornerShape(20.dp)
    // The light theme uses slightly lower accent alpha values in the background gradient.
    val isLight = isQchatLightTheme()
    Box(
        modifier = modifier
            .fillMaxWidth()
            .clip(shape)
            .background(
                Brush.verticalGradient(
                    listOf(
                        brandAccent.copy(alpha = if (isLight) 0.22f else 0.28f),
                        Color.White.copy(alpha = if (isLight) 0.1f else 0.08f),
                        brandAccent.copy(alpha = if (isLight) 0.14f else 0.16f),
                    ),
                ),
                shape,
            )
            .border(
                1.25.dp,
                Brush.linearGradient(
                    listOf(
                        Color.White.copy(alpha = 0.55f),
                        brandAccent.copy(alpha = 0.65f),
                        Color.White.copy(alpha = 0.22f),
                    ),
                ),
                shape,
            )
            .clickable(enabled = !syncing, onClick = onSync),
    ) {
        // The card ignores taps while syncing, so onSync cannot fire twice during one run.
        Column(
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 14.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Text(
                text = if (syncing) "Синхронизация…" else "Синхронизировать телефонную книгу",
                color = MaterialTheme.colorScheme.onSurface,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 2,
            )
            // Null lastCount means no result to report yet and shows the intro text. A positive
            // count shows the number found. Zero or any other non-null value, for example 0, falls
            // to the "no one yet" branch.
            Text(
                text = when {
                    syncing -> "Ищем друзей, которые уже в Qchat"
                    lastCount != null && lastCount > 0 ->
                        "Найдено в Qchat: $lastCount · нажмите, чтобы обновить"
                    lastCount != null -> "Пока никого из книги нет в Qchat · обновить"
                    else -> "Покажем тех, у кого в профиле указан номер из вашей книги"
                },
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 12.sp,
                lineHeight = 16.sp,
                maxLines = 2,
            )
            if (syncing) {
                CircularProgressIndicator(
                    modifier = Modifier.size(20.dp),
                    color = brandAccent,
                    strokeWidth = 2.dp,
                )
            }
        }
        // Drawn last so it sits above the text. matchParentSize sizes it to the Box without
        // changing how the Box is measured.
        LiquidGlassShimmerOverlay(Modifier.matchParentSize())
    }
}
