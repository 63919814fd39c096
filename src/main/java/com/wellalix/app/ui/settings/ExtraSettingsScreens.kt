/*
 * Provides four settings Compose screens: a language picker, a blocked-user list, app-lock
 * configuration and the lock gate itself. The first three take SettingsViewModel from Hilt, read
 * its StateFlow properties with collectAsState and send user actions back as view-model calls, so
 * they keep only dialog and text-input state of their own. The app-lock settings screen treats a
 * blank pinHash as "no PIN set" throughout. AppLockGate gets the hash and biometric flag as
 * parameters, compares them against a digest of the typed PIN, may show a BiometricPrompt, and
 * calls onUnlock on success.
 */
package com.wellalix.app.ui.settings

import android.content.Context
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Password
import androidx.compose.material.icons.filled.PersonRemove
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.hilt.navigation.compose.hiltViewModel
import com.wellalix.app.data.local.AppLanguage
import com.wellalix.app.ui.i18n.LocalL10n
import com.wellalix.app.ui.theme.brandAccent

// ── Language Picker Screen ────────────────────────────────────────────────────

// Full-screen language picker.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LanguageScreen(
    onBack: () -> Unit,
    viewModel: com.wellalix.app.ui.settings.SettingsViewModel = hiltViewModel(),
) {
    // Recomposes whenever the view model's language changes, so after a tap the check mark moves
    // once setLanguage updates the flow; the list itself does not depend on it.
    val currentLang by viewModel.language.collectAsState()
    // Read once and reused for the title, the back-button description, the header and the hint.
    val l = LocalL10n.current

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(l.languageScreenTitle) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.Default.ArrowBack, contentDescription = l.cdBack)
                    }
                },
            )
        },
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState())) {
            SettingsSectionHeader(l.languagePickHeader)

            // Builds one row per AppLanguage constant in declaration order, so adding a constant
            // adds a row with no other change here.
            AppLanguage.entries.forEach { lang ->
                ListItem(
                    leadingContent  = { Text("🌐", fontSize = 22.sp) },
                    headlineContent = { Text(lang.displayName, fontWeight = FontWeight.Medium) },
                    trailingContent = {
                        if (currentLang == lang) {
                            // Only the row equal to currentLang gets the check, and at most one
                            // row matches because enum entries are distinct.
                            Icon(Icons.Default.Check, contentDescription = l.cdSelected, tint = brandAccent)
                        }
                    },
                    modifier = Modifier.clickable { viewModel.setLanguage(lang) },
                )
                HorizontalDivider(modifier = Modifier.padding(start = 56.dp))
            }

            // Shown below the list whatever language is selected.
            Text(
                l.languageAppliedHint,
                modifier = Modifier.padding(16.dp),
                fontSize = 13.sp,
                color    = MaterialTheme.colorScheme.secondary,
            )
        }
    }
}

// ── Blocked Users Screen ──────────────────────────────────────────────────────

// Lists users you have blocked.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BlockedUsersScreen(
    onBack: () -> Unit,
    viewModel: com.wellalix.app.ui.settings.SettingsViewModel = hiltViewModel(),
) {
    // Two separate flows drive the three states below; the list may already hold data while
    // loading is still true.
    val blocked  by viewModel.blockedUsers.collectAsState()
    val loading  by viewModel.blockedLoading.collectAsState()

    // Keyed on Unit, so loadBlocked runs once each time the screen enters composition and not on
    // recompositions; leaving and coming back loads again.
    LaunchedEffect(Unit) { viewModel.loadBlocked() }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(LocalL10n.current.blockedUsersScreenTitle) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.Default.ArrowBack, contentDescription = LocalL10n.current.cdBack)
                    }
                },
            )
        },
    ) { padding ->
        Box(Modifier.fillMaxSize().padding(padding)) {
            // Branch order matters: loading is checked first, so an empty list during a load shows
            // the spinner rather than the empty-state message.
            when {
                loading -> Box(Modifier.fillMaxSize(), Alignment.Center) {
                    CircularProgressIndicator(color = brandAccent)
                }
                blocked.isEmpty() -> Box(Modifier.fillMaxSize(), Alignment.Center) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Icon(Icons.Default.PersonRemove, contentDescription = null, Modifier.size(56.dp), tint = MaterialTheme.colorScheme.secondary)
                        Spacer(Modifier.height(8.dp))
                        // Hard-coded text, unlike the title and button, which come from LocalL10n.
                        Text("Никто не заблокирован", color = MaterialTheme.colorScheme.secondary)
                    }
                }
                else -> LazyColumn(Modifier.fillMaxSize()) {
                    // Keying rows by user id keeps each row's identity when unblockUser removes an
                    // entry, so the rows below it do not take on the removed row's state.
                    items(blocked, key = { it.id }) { user ->
                        ListItem(
                            leadingContent = {
                                Box(
                                    modifier = Modifier.size(40.dp).clip(CircleShape).background(brandAccent),
                                    contentAlignment = Alignment.Center,
                                ) {
                                    // Avatar letter is the first character of username,
                                    // uppercased, or '?' when username is null or empty because
                                    // firstOrNull returns null; for example "anna" gives "A". The
                                    // headline below uses orEmpty, so a null name shows a blank
                                    // line.
                                    Text(
                                        (user.username?.firstOrNull() ?: '?').uppercaseChar().toString(),
                                        color = Color.White, fontWeight = FontWeight.Bold,
                                    )
                                }
                            },
                            headlineContent   = { Text(user.username.orEmpty(), fontWeight = FontWeight.Medium) },
                            supportingContent = { Text(user.phone ?: "", color = MaterialTheme.colorScheme.secondary, fontSize = 12.sp) },
                            trailingContent   = {
                                androidx.compose.material3.OutlinedButton(
                                    onClick = { viewModel.unblockUser(user.id) },
                                    shape   = RoundedCornerShape(10.dp),
                                ) { Text(LocalL10n.current.btnUnblock, fontSize = 13.sp) }
                            },
                        )
                        HorizontalDivider(modifier = Modifier.padding(start = 72.dp))
                    }
                }
            }
        }
    }
}

// ── App Lock Settings Screen ──────────────────────────────────────────────────

// Configure PIN + biometric app lock.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AppLockSettingsScreen(
    onBack: () -> Unit,
    viewModel: com.wellalix.app.ui.settings.SettingsViewModel = hiltViewModel(),
) {
    // Every toggle and label on this screen derives from this one snapshot; a blank pinHash is
    // read as no PIN being set.
    val lockPrefs by viewModel.appLockPrefs.collectAsState()
    val context   = LocalContext.current

    // Each field is kept as a MutableState object so the same holder can be given to
    // AppLockPinInputFilter and AppLockSetPinAction, while the delegated vars below read and write
    // that same state in the lambdas.
    val showPinDialogState = remember { mutableStateOf(false) }
    val pinInputState      = remember { mutableStateOf("") }
    val pinConfirmState    = remember { mutableStateOf("") }
    val pinErrorState      = remember { mutableStateOf("") }
    var showPinDialog by showPinDialogState
    var pinInput      by pinInputState
    var pinConfirm    by pinConfirmState
    var pinError      by pinErrorState

    // Biometric availability
    val canBiometric = remember {
        // Remembered without keys, so the check runs once while the screen stays in composition;
        // enrolling a biometric meanwhile is not seen until the screen is entered again. Strong or
        // weak sensors both count, and any other result than BIOMETRIC_SUCCESS, such as no
        // hardware or nothing enrolled, yields false.
        BiometricManager.from(context).canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG or BiometricManager.Authenticators.BIOMETRIC_WEAK) ==
            BiometricManager.BIOMETRIC_SUCCESS
    }

    // PIN setup dialog
    if (showPinDialog) {
        // Dismissal and Cancel both clear the two entries and the error, so reopening the dialog
        // always starts empty; the title switches between set and change wording on whether a PIN
        // hash exists.
        AlertDialog(
            onDismissRequest = { showPinDialog = false; pinInput = ""; pinConfirm = ""; pinError = "" },
            title            = { Text(if (lockPrefs.pinHash.isBlank()) "Установить PIN-код" else "Изменить PIN-код") },
            text             = {
                Column {
                    // The value is read from pinInput, but every edit goes through the filter
                    // object, which holds the state and writes to it; the confirm field below
                    // works the same way with its own holder.
                    OutlinedTextField(
                        value = pinInput,
                        onValueChange = AppLockPinInputFilter(pinInputState),
                        label = { Text(LocalL10n.current.fieldNewPin) },
                        visualTransformation = PasswordVisualTransformation(),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                    )
                    Spacer(Modifier.height(8.dp))
                    OutlinedTextField(
                        value = pinConfirm,
                        onValueChange = AppLockPinInputFilter(pinConfirmState),
                        label = { Text(LocalL10n.current.fieldConfirmPin) },
                        visualTransformation = PasswordVisualTransformation(),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                    )
                    // The error line takes space only when there is a message, so the dialog keeps
                    // its height until validation fails.
                    if (pinError.isNotBlank()) {
                        Spacer(Modifier.height(6.dp))
                        Text(pinError, color = MaterialTheme.colorScheme.error, fontSize = 13.sp)
                    }
                }
            },
            confirmButton = {
                // Length, then the confirmation, then the view model's own refusal; only a saved PIN
                // closes the dialog.
                TextButton(onClick = AppLockSetPinAction(viewModel, pinInputState, pinErrorState, pinConfirmState, showPinDialogState)) { Text(LocalL10n.current.btnSave, fontWeight = FontWeight.SemiBold) }
            },
            dismissButton = {
                TextButton(onClick = { showPinDialog = false; pinInput = ""; pinConfirm = ""; pinError = "" }) {
                    Text(LocalL10n.current.btnCancel)
                }
            },
        )
    }

    // The dialog above is composed before the Scaffold but shows as a window over it, so this
    // ordering does not affect layering.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(LocalL10n.current.appLockTitle) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.Default.ArrowBack, contentDescription = LocalL10n.current.cdBack)
                    }
                },
            )
        },
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState())) {

            SettingsSectionHeader("Защита входа")

            // Checked only when the enabled flag is set and a PIN exists, so a stored enabled flag
            // with no PIN shows as off and its subtitle reads as no PIN set.
            SettingsToggleItem(
                title    = "Блокировка приложения",
                subtitle = if (lockPrefs.enabled && lockPrefs.pinHash.isNotBlank())
                    "Приложение открывается только после ввода PIN"
                else if (lockPrefs.pinHash.isNotBlank()) "Блокировка выключена" else "PIN-код не установлен",
                checked  = lockPrefs.enabled && lockPrefs.pinHash.isNotBlank(),
                onChange = { enable ->
                    if (enable && lockPrefs.pinHash.isBlank()) {
                        // Switching on without a PIN only opens the setup dialog; the enabled flag
                        // is not written on this path.
                        showPinDialog = true
                    } else {
                        // Reached when switching off, or when switching on while a PIN already
                        // exists.
                        viewModel.setAppLockEnabled(enable)
                    }
                },
            )

            // The new switch value is ignored: flipping either way opens the PIN dialog, so this
            // switch never clears the PIN itself and only reflects whether one is stored.
            SettingsToggleItem(
                title    = "PIN-код",
                subtitle = if (lockPrefs.pinHash.isBlank()) "Не задан" else "Установлен",
                checked  = lockPrefs.pinHash.isNotBlank(),
                enabled  = true,
                onChange = { showPinDialog = true },
            )
            // A third way into the same dialog; its label follows the same blank-hash test as the
            // dialog title.
            ListItem(
                headlineContent   = { Text(if (lockPrefs.pinHash.isBlank()) LocalL10n.current.btnSetPin else LocalL10n.current.btnChangePin, fontWeight = FontWeight.Medium) },
                leadingContent    = { Icon(Icons.Default.Password, null, tint = brandAccent) },
                modifier          = Modifier.clickable { showPinDialog = true },
            )
            HorizontalDivider(modifier = Modifier.padding(start = 56.dp))

            // Usable only with working biometrics and a stored PIN; checked also hides the stored
            // flag when biometrics are unavailable, e.g. biometric true with canBiometric false
            // shows off.
            SettingsToggleItem(
                title    = "Разблокировка отпечатком / лицом",
                subtitle = if (canBiometric) "Использовать биометрию для быстрой разблокировки" else "Биометрия недоступна на этом устройстве",
                checked  = lockPrefs.biometric && canBiometric,
                enabled  = canBiometric && lockPrefs.pinHash.isNotBlank(),
                onChange = { viewModel.setAppLockBiometric(it) },
            )

            Text(
                "PIN хранится в зашифрованном виде на устройстве. Забыли PIN — переустановите приложение (все локальные данные удалятся).",
                modifier = Modifier.padding(16.dp),
                fontSize = 13.sp,
                color    = MaterialTheme.colorScheme.secondary,
            )
        }
    }
}

// ── Lock screen (shown when locked) ──────────────────────────────────────────

@Composable
fun AppLockGate(
    pinHash: String,
    biometric: Boolean,
    onUnlock: () -> Unit,
) {
    // BiometricPrompt needs a FragmentActivity, so this context is cast in tryBiometric rather
    // than used directly.
    val context        = LocalContext.current
    var pinEntry       by remember { mutableStateOf("") }
    var lockError      by remember { mutableStateOf("") }
    // Remembered, so the automatic prompt guarded below is not repeated by recomposition.
    var triedBiometric by remember { mutableStateOf(false) }

    // Returns silently when the context is not a FragmentActivity. Otherwise it builds a new
    // prompt on each call with the main-thread executor; only a successful authentication calls
    // onUnlock, and any error, including the negative button, leaves the PIN field in place.
    fun tryBiometric() {
        val activity = context as? FragmentActivity ?: return
        val executor = ContextCompat.getMainExecutor(context)
        val prompt   = BiometricPrompt(activity, executor, object : BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                onUnlock()
            }
            override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {}
        })
        // The library requires negative-button text when device credentials are not allowed, so
        // this button also serves as the way back to PIN entry.
        val info = BiometricPrompt.PromptInfo.Builder()
            .setTitle("Разблокировать Qchat")
            .setSubtitle("Приложите палец или посмотрите на камеру")
            .setNegativeButtonText("Ввести PIN")
            .build()
        // Exceptions thrown while starting authentication are caught here, leaving the PIN path as
        // the only way in.
        runCatching { prompt.authenticate(info) }
    }

    // Try biometric once on launch
    LaunchedEffect(Unit) {
        // Prompts automatically only when the biometric parameter is true; the manual button below
        // calls the same function.
        if (biometric && !triedBiometric) {
            triedBiometric = true
            tryBiometric()
        }
    }

    Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Column(
            modifier            = Modifier.fillMaxSize().padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center,
        ) {
            // Lock icon
            Box(
                modifier = Modifier
                    .size(88.dp)
                    .clip(CircleShape)
                    .background(brandAccent.copy(alpha = 0.15f)),
                contentAlignment = Alignment.Center,
            ) {
                Icon(Icons.Default.Lock, contentDescription = null, Modifier.size(44.dp), tint = brandAccent)
            }
            Spacer(Modifier.height(20.dp))
            Text("Qchat заблокирован", fontSize = 22.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(6.dp))
            Text("Введите PIN-код чтобы продолжить", color = MaterialTheme.colorScheme.secondary, textAlign = TextAlign.Center)

            Spacer(Modifier.height(24.dp))

            // Every keystroke clears the error and hashes the whole entry, and a match unlocks at
            // once without the button. For example, with pinHash made from "1234", typing the
            // fourth digit unlocks. No length or digit filter is applied here.
            OutlinedTextField(
                value               = pinEntry,
                onValueChange       = {
                    pinEntry = it; lockError = ""
                    // Unlock as soon as the entered PIN matches
                    if (SettingsViewModel.sha256Hex(it) == pinHash) onUnlock()
                },
                modifier            = Modifier.fillMaxWidth(),
                label               = { Text("PIN-код") },
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions     = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                isError             = lockError.isNotBlank(),
                singleLine          = true,
            )
            if (lockError.isNotBlank()) {
                Spacer(Modifier.height(6.dp))
                Text(lockError, color = MaterialTheme.colorScheme.error, fontSize = 13.sp)
            }

            Spacer(Modifier.height(16.dp))
            // A mismatch shows the error and empties the field; the error stays until the next
            // keystroke clears it.
            Button(
                onClick  = {
                    if (SettingsViewModel.sha256Hex(pinEntry) == pinHash) {
                        onUnlock()
                    } else {
                        // Hard-coded message; it also sets isError on the field above.
                        lockError = "Неверный PIN-код"
                        pinEntry  = ""
                    }
                },
                modifier = Modifier.fillMaxWidth().height(52.dp),
                enabled  = pinEntry.length >= 4,
                shape    = RoundedCornerShape(14.dp),
                colors   = ButtonDefaults.buttonColors(containerColor = brandAccent),
            ) { Text(LocalL10n.current.appLockedUnlockBtn, fontWeight = FontWeight.SemiBold) }

            // Shown whenever the biometric parameter is true; device availability is not checked
            // here, so tryBiometric may end with an error that is ignored.
            if (biometric) {
                Spacer(Modifier.height(12.dp))
                OutlinedButton(
                    onClick  = { tryBiometric() },
                    modifier = Modifier.fillMaxWidth().height(48.dp),
                    shape    = RoundedCornerShape(14.dp),
                ) { Text(LocalL10n.current.appLockedUseBio) }
            }
        }
    }
}
