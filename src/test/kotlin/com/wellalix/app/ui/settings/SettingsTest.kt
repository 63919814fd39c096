/*
 * Drives the settings screens and SettingsViewModel under Robolectric against a StubServer that is
 * started fresh for every test. setUp builds a DataTestComponent graph and publishes the server
 * address and the graph through static holders, so it must run before any helper touches the
 * graph. A typical test does four things: it signs up through authRepository, puts one screen
 * inside QchatTheme, acts on it through the compose rule, and then polls with until. Polling stops
 * once the server's state, the stored preferences or the view model's flows show the expected
 * result. The helpers vm, editProfile, openPinDialog and settingsHome each call setContent or
 * build a view model, so a test uses at most one of the setContent ones.
 */
package com.wellalix.app.ui.settings

import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performSemanticsAction
import android.os.Looper
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onChildren
import androidx.compose.ui.test.performTextReplacement
import com.wellalix.app.answeringResults
import com.wellalix.app.ui.gallery.GalleryTestApp
import org.robolectric.annotation.Config
import java.io.File
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.wellalix.app.data.api.BackendUrl
import com.wellalix.app.data.local.SettingsStoreDrain
import com.wellalix.app.data.local.AppLanguage
import com.wellalix.app.data.model.StarsKasslyCompleteRequest
import com.wellalix.app.data.model.UpdateProfileRequest
import com.wellalix.app.ui.auth.AuthViewModel
import com.wellalix.app.data.model.StarsKasslyPurchaseRequest
import com.wellalix.app.data.local.ThemeMode
import com.wellalix.app.di.DataTestComponent
import com.wellalix.app.ui.i18n.ProvideL10n
import com.wellalix.app.ui.theme.AccentPresets
import com.wellalix.app.ui.theme.QchatTheme
import com.wellalix.stubserver.StubServer
import com.wellalix.stubserver.Totp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Settings jobs (ST…) through SettingsViewModel and the settings screens, against the replacement server. */
@RunWith(RobolectricTestRunner::class)
@Config(application = GalleryTestApp::class)
class SettingsTest {
    @get:Rule(order = -1)
    val drain = SettingsStoreDrain()
    /** Effects on the main dispatcher: a LaunchedEffect's load then resumes where [until] runs the looper. */
    @OptIn(ExperimentalTestApi::class)
    @get:Rule
    val compose = createComposeRule(Dispatchers.Main)

    /**
     * Both are reassigned in every setUp. Reading either one before setUp has run throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var server: StubServer
    private lateinit var graph: DataTestComponent

    @Before
    fun setUp() {
        // A new server per test means no users, blocks or uploads carry over from an earlier test.
        server = StubServer.start()
        // BackendUrl.base is a global. It is set ahead of DataTestComponent.create, so the graph
        // is built only after the address points at this test's server.
        BackendUrl.base = server.baseUrl
        graph = DataTestComponent.create(RuntimeEnvironment.getApplication())
        // GalleryTestApp is the application class named in @Config. Publishing the graph on its
        // Entry lets code that reaches the graph through it use this test's instance, not the
        // previous test's.
        GalleryTestApp.Entry.graph = graph
    }

    @After
    fun tearDown() = server.stop()

    private fun signUp(name: String = "ann"): Long = runBlocking {
        graph.authRepository().register("$name@test.example", "secret1", name, name).getOrThrow().user.id
    }

    /** The view model as its Hilt factory builds it; waits out the privacy sync its init starts. */
    private fun vm(): SettingsViewModel {
        val vm = SettingsViewModel(graph.appPreferences(), graph.chatRepository(), graph.authRepository(), graph.api())
        // There is no flag to wait on for the init-time sync, so this waits a fixed time: 40
        // rounds of idling plus 25 ms of sleep, at least about one second. Each idle lets the
        // coroutines queued on the main looper advance.
        repeat(40) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(25) }
        return vm
    }

    /** Runs the main looper (view-model coroutines resume there) until [cond] holds. */
    private fun until(cond: () -> Boolean) {
        // The deadline is 5 seconds. When it passes, check throws IllegalStateException("timed
        // out") and the test fails there instead of hanging.
        val end = System.currentTimeMillis() + 5_000
        // The condition is tested before any idling, so a condition that already holds returns at
        // once.
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            // Main-looper tasks, where the view-model and Dispatchers.Main coroutines resume, run
            // only when idled. The 20 ms sleep gives the HTTP calls to the stub server time to
            // finish between polls.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /**
     * A getter, not a stored value, so every read goes to the graph of the current test.
     */
    private val prefs get() = graph.appPreferences()

    /**
     * hasText with default arguments matches a node only when a text equals the string exactly.
     * fetchSemanticsNodes returns an empty list instead of failing, so this can be polled inside
     * until.
     */
    private fun shows(text: String) = compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

    /** The profile editor, with [picked] as what the system pickers answer. */
    private fun editProfile(auth: AuthViewModel, vm: SettingsViewModel, picked: Uri? = null) {
        // Any activity-result launcher inside the editor registers against this owner. Every
        // system picker the editor opens therefore answers with picked, or with nothing when
        // picked is null.
        val owner = answeringResults { picked }
        // The compose rule accepts setContent only once per test, which is why each test calls at
        // most one screen-showing helper.
        compose.setContent {
            CompositionLocalProvider(LocalActivityResultRegistryOwner provides owner) {
                QchatTheme { EditProfileScreen(authViewModel = auth, onBack = {}, settingsViewModel = vm) }
            }
        }
    }

    @Test
    fun `ST3 opens the support chat`() {
        signUp()
        val vm = vm()
        var opened: Pair<Long, String>? = null
        // The callback receives the chat id and title. The test fails if openSupportChat never
        // calls it, because until times out.
        vm.openSupportChat { id, title -> opened = id to title }
        until { opened != null }
        // The id is checked against what the server itself returns for the support chat. The title
        // is only checked to be non-blank.
        assertEquals(runBlocking { graph.api().getSupportChat().id }, opened!!.first)
        assertTrue(opened!!.second.isNotBlank())
    }

    @Test
    fun `ST4 edits the profile name and bio, not with a blank name`() {
        signUp()
        val auth = graph.authViewModel()
        editProfile(auth, vm())
        // The fields are filled from the loaded user, so the test waits for currentUser before
        // clearing anything.
        until { auth.currentUser.value != null }
        // Saving with an empty name must show the "Введите имя" error rather than send the
        // request. Only after that does the test type a valid name.
        compose.onNodeWithText("Имя").performTextClearance()
        compose.onNodeWithText("Сохранить").performScrollTo().performClick()
        compose.onNodeWithText("Введите имя").assertExists()
        compose.onNodeWithText("Имя").performTextInput("Ann Lee")
        compose.onNodeWithText("О себе").performTextInput("hello")
        compose.onNodeWithText("Сохранить").performScrollTo().performClick()
        // The server's profile is polled until both fields arrive, so a save that sends only one
        // of them keeps the loop going until the timeout.
        until { runBlocking { graph.api().getMe() }.let { it.displayName == "Ann Lee" && it.bio == "hello" } }
        until { compose.onAllNodesWithText("Сохранено").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun `ST4 picks a status emoji from the emoji packs and saves it`() {
        // A directory under uploads/stickers becomes an emoji pack named after the directory, with
        // its files as entries. For example, dataDir/uploads/stickers/cats/cat1.png is later
        // expected back as "/uploads/stickers/cats/cat1.png". The file holds only three bytes, so
        // its content is not an image.
        File(server.store.dataDir, "uploads/stickers/cats").mkdirs()
        File(server.store.dataDir, "uploads/stickers/cats/cat1.png").writeBytes(byteArrayOf(1, 2, 3))
        signUp()
        val auth = graph.authViewModel()
        val svm = vm()
        editProfile(auth, svm)
        until { auth.currentUser.value != null }
        compose.onNodeWithText("Выбрать смайл").performScrollTo().performClick()
        until { shows("cats") }
        // The second node that can scroll to an index is taken as the pack's grid. Its first
        // child, cat1, is clicked through the OnClick semantics action rather than a touch.
        compose.onAllNodes(hasScrollToIndexAction())[1].onChildren()[0].performSemanticsAction(SemanticsActions.OnClick)
        until { shows("Смайл выбран") }
        compose.onNodeWithText("Сохранить").performScrollTo().performClick()
        until { runBlocking { graph.api().getMe() }.statusEmojiUrl == "/uploads/stickers/cats/cat1.png" }
    }

    @Test
    fun `ST9 a privacy level picked on the privacy screen is kept and sent to the profile`() {
        signUp()
        val vm = vm()
        compose.setContent { QchatTheme { ProvideL10n(AppLanguage.RU) { PrivacySettingsScreen({}, {}, {}, {}, {}, viewModel = vm) } } }
        // Several rows offer "Никто", and the first match is taken.
        compose.onAllNodesWithText("Никто")[0].performClick()
        // One pick must do two things. The server must store "nobody" for who sees the last-seen
        // time, and the local privacy prefs must store level 2 with showLastSeen off.
        until { runBlocking { graph.api().getMe().whoSeesLastSeen } == "nobody" }
        until { runBlocking { prefs.privacyPrefs.first() }.let { it.lastSeenLevel == 2 && !it.showLastSeen } }
    }

    @Test
    fun `ST10 turns on two-factor with the authenticator's code, not a wrong one`() {
        signUp()
        val vm = vm()
        compose.setContent { QchatTheme { ProvideL10n(AppLanguage.RU) { TwoFactorSettingsScreen(onBack = {}, viewModel = vm) } } }
        compose.onNodeWithText("Получить ключ").performClick()
        // The setup, and with it the secret, comes from the server through the view model. The
        // test reads the secret to compute a valid code below.
        until { vm.totpSetup.value != null }
        val secret = vm.totpSetup.value!!.secret
        // "000000" is used as a code that the server refuses.
        compose.onNodeWithText("Код из приложения").performTextInput("000000")
        // An empty substring matches every node that has text, so this counts all text nodes. A
        // rise in the count shows that a new line, the error, has appeared.
        val texts = { compose.onAllNodes(hasText("", substring = true)).fetchSemanticsNodes().size }
        val before = texts()
        compose.onNodeWithText("Включить 2FA").performClick()
        until { texts() > before } // the error message line
        // After the wrong code, two-factor must still be off on the server.
        assertFalse(runBlocking { graph.api().getMe().totpEnabled })
        compose.onNodeWithText("Код из приложения").performTextClearance()
        // Totp.code derives the current code from the same secret the server issued, standing in
        // for the authenticator app.
        compose.onNodeWithText("Код из приложения").performTextInput(Totp.code(secret))
        compose.onNodeWithText("Включить 2FA").performClick()
        until { runBlocking { graph.api().getMe().totpEnabled } }
        until { compose.onAllNodesWithText("Отключить 2FA").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun `ST11 unblocks a user from the blocked list`() {
        // Bob is created first and Ann last, so the block is made by Ann, the signed-in account.
        val bob = signUp("bob")
        signUp("ann")
        runBlocking { graph.chatRepository().blockUser(bob).getOrThrow() }
        val vm = vm()
        compose.setContent { QchatTheme { ProvideL10n(AppLanguage.RU) { BlockedUsersScreen(onBack = {}, viewModel = vm) } } }
        // The list is loaded asynchronously, so the test waits for it before looking for bob's
        // row.
        until { vm.blockedUsers.value.isNotEmpty() }
        compose.onNodeWithText("bob").assertExists()
        compose.onNodeWithText("Разблокировать").performClick()
        // The unblock must reach the server, and then the view model's list must also empty.
        until { runBlocking { graph.api().getBlockedUsers() }.isEmpty() }
        until { vm.blockedUsers.value.isEmpty() }
    }

    @Test
    fun `ST12 lists this session and others, and terminates another one`() {
        signUp() // sign-up leaves sessions the next sign-in sees as other devices
        runBlocking { graph.authRepository().login("ann@test.example", "secret1").getOrThrow() }
        // This screen uses its own SessionsViewModel built from chatRepository alone, not
        // SettingsViewModel.
        val vm = SessionsViewModel(graph.chatRepository())
        compose.setContent { QchatTheme { SessionsScreen(onBack = {}, vm = vm) } }
        compose.waitForIdle()
        until { vm.sessions.value.size >= 2 }
        val n = vm.sessions.value.size
        // Counts the "Terminate" matches at each call, so it can be polled.
        val terminate = { compose.onAllNodesWithText("Terminate").fetchSemanticsNodes().size }
        // The session flagged current must appear under the title displayTitle gives it.
        compose.onAllNodesWithText(vm.sessions.value.first { it.current }.displayTitle())[0].assertExists()
        // Every session except the current one offers a button. With n = 3, for example, two
        // buttons show, and after one termination only one is left.
        until { terminate() == n - 1 }
        // Only other sessions offer it; the last match is the confirm dialog's button.
        compose.onAllNodesWithText("Terminate")[0].performClick()
        compose.onAllNodesWithText("Terminate").onLast().performClick()
        // The server must drop exactly one session and still keep the current one.
        until { runBlocking { graph.api().getSessions() }.let { it.size == n - 1 && it.any { s -> s.current } } }
        until { terminate() == n - 2 }
    }

    @Test
    fun `ST13 picks a theme on the theme screen`() {
        val vm = vm()
        compose.setContent { QchatTheme { ProvideL10n(AppLanguage.RU) { ThemeSettingsScreen(onBack = {}, viewModel = vm) } } }
        // Each pick is written to the themeMode preference. Picking a second mode must overwrite
        // the first.
        compose.onNodeWithText("Тёмная").performClick()
        until { runBlocking { prefs.themeMode.first() } == ThemeMode.DARK }
        compose.onNodeWithText("Светлая").performClick()
        until { runBlocking { prefs.themeMode.first() } == ThemeMode.LIGHT }
    }

    @Test
    fun `ST14 picks a bubble style and text size on the chat appearance screen`() {
        val vm = vm()
        // The text size is set through the view model before the screen shows. Choosing a bubble
        // style must then leave level 3 in the same chatAppearance record.
        vm.setChatTextSizeLevel(3)
        compose.setContent { QchatTheme { ProvideL10n(AppLanguage.RU) { ChatAppearanceScreen({}, {}, {}, viewModel = vm) } } }
        // The style chip may be below the fold, so it is scrolled into view before the click.
        compose.onNodeWithText("mint").performScrollTo().performClick()
        until {
            val a = runBlocking { prefs.chatAppearance.first() }
            a.textSizeLevel == 3 && a.bubbleStyle == "mint"
        }
    }

    @Test
    fun `ST14 sets the night schedule's start on the chat appearance screen`() {
        val vm = vm()
        compose.setContent { QchatTheme { ProvideL10n(AppLanguage.RU) { ChatAppearanceScreen({}, {}, {}, viewModel = vm) } } }
        compose.onNodeWithText("Начало").performScrollTo().performClick()
        // In the time dialog, the first editable field is taken as the hour and the second as the
        // minutes.
        val fields = compose.onAllNodes(hasSetTextAction())
        fields[0].performTextReplacement("23")
        fields[1].performTextReplacement("15")
        compose.onNodeWithText("Готово").performClick()
        // The start is stored as minutes after midnight: 23 × 60 + 15 = 1395.
        until { runBlocking { prefs.chatAppearance.first() }.nightStartMinutes == 23 * 60 + 15 }
        // The saved start must also appear on the screen in HH:MM form.
        until { shows("23:15") }
    }

    @Test
    fun `ST15 picks an accent colour`() {
        val vm = vm()
        compose.setContent { QchatTheme { ProvideL10n(AppLanguage.RU) { AccentColorScreen(onBack = {}, viewModel = vm) } } }
        // The swatch tagged accent3 must store the ARGB int of AccentPresets[3], so tag n maps to
        // preset n.
        compose.onNodeWithTag("accent3").performClick()
        until { runBlocking { prefs.chatAppearance.first() }.accentColorArgb == AccentPresets[3].toArgb() }
    }

    @Test
    fun `ST16 picks a plain-colour default wallpaper`() {
        val vm = vm()
        compose.setContent { QchatTheme { ProvideL10n(AppLanguage.RU) { ChatWallpaperScreen(onBack = {}, viewModel = vm) } } }
        // Tag wallpaper2 must set wallpaper mode 1 with the ARGB of AccentPresets[2] as the
        // colour.
        compose.onNodeWithTag("wallpaper2").performClick()
        until {
            val a = runBlocking { prefs.chatAppearance.first() }
            a.wallpaperMode == 1 && a.wallpaperColorArgb == AccentPresets[2].toArgb()
        }
    }

    @Test
    fun `ST17 saves notification switches`() {
        val vm = vm()
        // The three setters are called directly, without UI. All three must land in the same
        // notificationPrefs record.
        vm.setNotificationPreview(false)
        vm.setNotificationMentionsOnly(true)
        vm.setNotificationSoundGroups(false)
        until {
            val n = runBlocking { prefs.notificationPrefs.first() }
            !n.preview && n.mentionsOnly && !n.soundGroups
        }
    }

    @Test
    fun `ST17 picks the call ringtone and the message sound`() {
        val vm = vm()
        compose.setContent { QchatTheme { NotificationSettingsScreen(onBack = {}, viewModel = vm) } }
        // Each entry opens a list of sounds. Choosing "Пульс" must store the id "pulse".
        compose.onNodeWithText("Рингтон звонка").performScrollTo().performClick()
        compose.onNodeWithText("Пульс").performScrollTo().performClick()
        until { runBlocking { prefs.notificationPrefs.first() }.callRingtoneId == "pulse" }
        compose.onNodeWithText("Звук сообщения").performScrollTo().performClick()
        compose.onNodeWithText("Классика Qubi").performScrollTo().performClick()
        until { runBlocking { prefs.notificationPrefs.first() }.messageSoundId == "classic" }
        // Either form of the label passes, the plain title or the one with the "Выбран · " prefix.
        until { shows("Выбран · Классика Qubi") || shows("Классика Qubi") }
    }

    @Test
    fun `ST18 flips one auto-download bit and clears the cache`() {
        signUp()
        val vm = vm()
        // The value is a bit mask: 0b0101 is 5, with bits 0 and 2 set.
        vm.setAutoDownloadWifi(0b0101)
        until { runBlocking { prefs.dataStoragePrefs.first() }.autoDownloadWifi == 0b0101 }
        // Toggling flips only the given bit. 0b0101 with bit 0b0100 flipped gives 0b0001, which is
        // 1.
        vm.toggleAutoDownloadWifi(0b0100)
        until { runBlocking { prefs.dataStoragePrefs.first() }.autoDownloadWifi == 0b0001 }
        compose.setContent { QchatTheme { ProvideL10n(AppLanguage.RU) { DataStorageScreen(onBack = {}, viewModel = vm) } } }
        compose.onNodeWithText("Очистить кэш").performClick()
        // Clearing must finish: a message is present and the clearing flag is back to false.
        until { vm.cacheMessage.value != null && !vm.cacheClearing.value }
        compose.onNodeWithText("Кэш очищен").assertExists()
    }

    @Test
    fun `ST19 picks English on the language screen`() {
        val vm = vm()
        compose.setContent { QchatTheme { ProvideL10n(AppLanguage.RU) { LanguageScreen(onBack = {}, viewModel = vm) } } }
        compose.onNodeWithText("English").performClick()
        until { runBlocking { prefs.language.first() } == AppLanguage.EN }
    }

    /** The app lock screen with no PIN stored (the store outlives a test), its PIN dialog open. */
    private fun openPinDialog(): SettingsViewModel {
        // The stored hash is reset before the view model reads the prefs, so the screen starts the
        // same way whatever an earlier test saved.
        runBlocking { prefs.setAppLockPinHash("") }
        val vm = vm()
        compose.setContent { QchatTheme { ProvideL10n(AppLanguage.RU) { AppLockSettingsScreen(onBack = {}, viewModel = vm) } } }
        compose.onNodeWithText("Установить PIN").performClick()
        return vm
    }

    @Test
    fun `ST20 sets a PIN only when both entries match`() {
        val vm = openPinDialog()
        compose.onNodeWithText("Новый PIN").performTextInput("1234")
        compose.onNodeWithText("Повторите PIN").performTextInput("1235")
        compose.onNodeWithText("Сохранить").performClick()
        // On a mismatch the error shows and the stored hash stays as openPinDialog left it.
        compose.onNodeWithText("PIN не совпадает").assertExists()
        assertEquals("", runBlocking { prefs.appLockPrefs.first() }.pinHash)
        compose.onNodeWithText("Повторите PIN").performTextClearance()
        compose.onNodeWithText("Повторите PIN").performTextInput("1234")
        compose.onNodeWithText("Сохранить").performClick()
        // Only the SHA-256 hex of the PIN is stored, together with the enabled flag.
        until { runBlocking { prefs.appLockPrefs.first() }.let { it.enabled && it.pinHash == SettingsViewModel.sha256Hex("1234") } }
        // The lock must not be demanded in the same session that has just set the PIN.
        assertFalse(vm.isAppLockRequired())
    }

    @Test
    fun `ST20 a PIN typed past eight digits keeps eight and is saved`() {
        openPinDialog()
        // The typed input "12345678 9" goes past eight characters. The saved hash must be that of
        // "12345678", so the field keeps the first eight digits. The repeat field, given
        // "123456789", must cut to the same eight digits for the two entries to match.
        compose.onNodeWithText("Новый PIN").performTextInput("12345678 9")
        compose.onNodeWithText("Повторите PIN").performTextInput("123456789")
        compose.onNodeWithText("Сохранить").performClick()
        until { runBlocking { prefs.appLockPrefs.first() }.pinHash == SettingsViewModel.sha256Hex("12345678") }
    }

    @Test
    fun `ST20 the lock gate opens for the right PIN only`() {
        var unlocked = false
        compose.setContent {
            // The gate gets the expected hash directly, with no view model and biometrics off.
            QchatTheme { ProvideL10n(AppLanguage.RU) { AppLockGate(SettingsViewModel.sha256Hex("1234"), biometric = false, onUnlock = { unlocked = true }) } }
        }
        compose.onNodeWithText("PIN-код").performTextInput("9999")
        compose.onNodeWithText("Разблокировать").performClick()
        // A wrong PIN must show the error and leave onUnlock uncalled.
        compose.onNodeWithText("Неверный PIN-код").assertExists()
        assertFalse(unlocked)
        // The unlock button is not pressed again. The gate must call onUnlock from the typed PIN
        // alone, and waitForIdle lets that happen before the check.
        compose.onNodeWithText("PIN-код").performTextInput("1234")
        compose.waitForIdle()
        assertTrue(unlocked)
    }

    @Test
    fun `ST23 deletes the account with the right password only, and signs out`() {
        signUp()
        val auth = graph.authViewModel()
        var deleted = false
        compose.setContent { QchatTheme { DeleteAccountScreen(auth, onBack = {}, onDeleted = { deleted = true }) } }
        compose.onNodeWithText("Пароль").performTextInput("wrong1")
        // The confirmation word is typed in lowercase, so only the wrong password should block the
        // deletion.
        compose.onNodeWithText("Введите УДАЛИТЬ").performTextInput("удалить")
        val texts = { compose.onAllNodes(hasText("", substring = true)).fetchSemanticsNodes().size }
        val before = texts()
        compose.onNodeWithText("Удалить аккаунт").performClick()
        // The wait also ends if the account is deleted, so a wrongful deletion fails at the next
        // assert instead of timing out.
        until { texts() > before || deleted } // the error message line
        assertFalse(deleted)
        // The account must still exist on the server after the wrong password.
        assertEquals("ann", runBlocking { graph.api().getMe() }.username)
        compose.onNodeWithText("Пароль").performTextClearance()
        compose.onNodeWithText("Пароль").performTextInput("secret1")
        compose.onNodeWithText("Удалить аккаунт").performClick()
        until { deleted }
        // A successful deletion must also clear the locally stored user.
        until { runBlocking { graph.tokenStorage().currentUser.first() } == null }
        // Logging in with the old credentials must now fail, which shows the account is gone on
        // the server.
        assertTrue(runBlocking { graph.authRepository().login("ann@test.example", "secret1") }.isFailure)
    }

    @Test
    fun `ST22 shows the terms and the privacy policy`() {
        // doc is compose state, so assigning it recomposes the same screen with the other
        // document. No second setContent is needed.
        var doc by mutableStateOf(LegalDoc.Terms)
        var back = 0
        compose.setContent { QchatTheme { LegalDocumentScreen(doc, onBack = { back++ }) } }
        compose.onNodeWithText("Условия использования").assertExists()
        doc = LegalDoc.Privacy
        compose.onNodeWithText("Политика конфиденциальности").assertExists()
        compose.onNodeWithContentDescription("Назад").performClick()
        assertEquals(1, back)
    }

    @Test
    fun `ST5 picks the profile card layout and the profile theme`() {
        signUp()
        val auth = graph.authViewModel()
        // Unlike the other screens, this one takes its showcase editor view model as a separate
        // argument.
        compose.setContent { QchatTheme { ProfileCosmeticsScreen(auth, onBack = {}, showcaseEditorViewModel = ProfileShowcaseEditorViewModel(graph.api())) } }
        until { auth.currentUser.value != null }
        compose.onNodeWithText("Glass").performClick()
        // Each choice is read back from the server's profile style, not from the UI.
        until { runBlocking { graph.api().getProfileStyle() }.profileLayout == "glass" }
        compose.onAllNodesWithText("Лайм")[0].performClick()
        until { runBlocking { graph.api().getProfileStyle() }.profileTheme == "lime" }
    }

    @Test
    fun `ST6 buys a star frame in the cosmetics shop and wears it`() {
        signUp()
        // Buys the "s100" pack through the Kassly flow. The stub server marks the invoice paid,
        // and completing it credits 100 stars before the screen opens.
        val inv = runBlocking { graph.api().starsPurchaseKassly(StarsKasslyPurchaseRequest("s100")) }
        server.markPaid(inv.invoiceId)
        runBlocking { graph.api().starsKasslyComplete(StarsKasslyCompleteRequest(inv.invoiceId)) }
        val auth = graph.authViewModel()
        compose.setContent { QchatTheme { ProfileCosmeticsScreen(auth, onBack = {}, showcaseEditorViewModel = ProfileShowcaseEditorViewModel(graph.api())) } }
        // The wait needs both the signed-in user and the balance text, so the shop shows the
        // credited stars before anything is bought.
        until { auth.currentUser.value != null && compose.onAllNodesWithText("Баланс: 100 ★").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("★ За звёзды").performClick()
        compose.onNodeWithText("Ситх · 20 ★").performScrollTo().performClick()
        compose.onNodeWithText("Купить").performClick()
        until { runBlocking { graph.api().getMe() }.avatarFrame == "dc_sunset" }
        // The frame costs 20 stars: 100 − 20 leaves 80. The frame must also be worn, as the
        // avatarFrame check before this shows.
        assertEquals(80, runBlocking { graph.api().getStarsMe() }.balance)
    }

    /** The settings tab as the main shell shows it, with the given log-out and guide callbacks. */
    private fun settingsHome(auth: AuthViewModel, onLogout: () -> Unit = {}, onGuide: () -> Unit = {}) {
        // vm() already waits out the view model's init sync, so the home screen starts from a
        // settled view model. Only the log-out and guide callbacks can be set through this helper.
        val vm = vm()
        compose.setContent {
            QchatTheme { SettingsScreen(authViewModel = auth, onLogout = onLogout, onEditProfile = {}, onPrivacy = {}, onNotifications = {},
                onTheme = {}, onDataStorage = {}, onAbout = {}, onReplayOnboarding = onGuide, isTabVisible = true, settingsViewModel = vm) }
        }
    }

    @Test
    fun `ST1 the settings home shows the profile as the server has it, the entries and the version`() {
        signUp()
        // The display name is changed on the server before the screen opens. The home screen must
        // show that name, not one cached at sign-up.
        runBlocking { graph.api().updateProfile(UpdateProfileRequest(displayName = "Ann Server")) }
        settingsHome(graph.authViewModel())
        until { compose.onAllNodesWithText("Ann Server").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Конфиденциальность").assertExists()
        compose.onNodeWithText("Qchat v1.0.934").performScrollTo().assertExists()
    }

    @Test
    fun `ST2 logs out after the confirm dialog`() {
        signUp()
        var out = false
        settingsHome(graph.authViewModel(), onLogout = { out = true })
        // The first "Выйти" is the settings row. Once the dialog is open, the last match is its
        // confirm button.
        compose.onAllNodesWithText("Выйти")[0].performScrollTo().performClick()
        compose.onNodeWithText("Выйти из аккаунта?").assertExists()
        compose.onAllNodesWithText("Выйти").onLast().performClick()
        // onLogout must run when the confirm button is pressed, before any asynchronous work
        // finishes.
        assertTrue(out)
        // Logging out must also clear the locally stored user.
        until { runBlocking { graph.tokenStorage().currentUser.first() } == null }
    }

    @Test
    fun `ST24 the guide row replays the onboarding tour`() {
        var replays = 0
        // This test needs no account. Only the guide callback is counted.
        settingsHome(graph.authViewModel(), onGuide = { replays++ })
        compose.onNodeWithText("Как это работает").performScrollTo().performClick()
        assertEquals(1, replays)
    }

    @Test
    fun `ST8 adds a showcase block on the cosmetics screen that others then see on the profile`() {
        signUp("bob")
        // Ann signs up last, so she is the account that edits the showcase.
        val ann = signUp("ann")
        val auth = graph.authViewModel()
        compose.setContent { QchatTheme { ProfileCosmeticsScreen(auth, onBack = {}, showcaseEditorViewModel = ProfileShowcaseEditorViewModel(graph.api())) } }
        until { shows("Добавить блок") }
        compose.onNodeWithText("Добавить блок").performScrollTo().performClick()
        // The title is typed with spaces around it. The server must return it trimmed, as "Hello".
        compose.onNodeWithText("Заголовок (необязательно)").performScrollTo().performTextInput(" Hello ")
        compose.onNodeWithText("Текст блока").performScrollTo().performTextInput("My work")
        compose.onNodeWithText("Сохранить витрину").performScrollTo().performClick()
        until { shows("Витрина сохранена") }
        // Signing in as Bob makes the next request come from another user viewing Ann's showcase.
        runBlocking { graph.authRepository().login("bob@test.example", "secret1").getOrThrow() }
        assertEquals("Hello", runBlocking { graph.api().userShowcase(ann) }.blocks.single().title)
    }

    @Test
    fun `ST8 a showcase photo goes to the block it was picked for when an earlier block is removed during the upload`() {
        signUp()
        val vm = ProfileShowcaseEditorViewModel(graph.api())
        // Builds three blocks titled A, B and C, at indexes 0, 1 and 2.
        listOf("A", "B", "C").forEachIndexed { i, t -> vm.addBlock(); vm.updateBlock(i, vm.blocks[i].copy(title = t)) }
        // 2 000 bytes of cycling values stand in for a photo.
        val pic = File.createTempFile("pic", ".jpg").apply { writeBytes(ByteArray(2_000) { (it % 251).toByte() }) }
        // The upload's result comes back through the main looper, which runs only after the removal.
        vm.uploadPhoto(RuntimeEnvironment.getApplication(), Uri.fromFile(pic), 1)
        // Removing block 0 moves B to index 0. The photo picked for index 1 must still end up on
        // B, not on C, which now sits at index 1.
        vm.removeBlock(0)
        until { !vm.saving.value }
        assertEquals("Фото загружено", vm.message.value)
        // After the removal only B carries a media URL. C, which moved into the old index 1,
        // carries none.
        assertEquals(listOf("B" to true, "C" to false), vm.blocks.map { it.title to (it.mediaUrl != null) })
    }

    @Test
    fun `ST7 sets, plays and deletes my profile song in the profile editor`() {
        signUp()
        val song = File.createTempFile("song", ".mp3").apply { writeBytes(ByteArray(200_000) { (it % 251).toByte() }) }
        // Every picker in the editor answers with this file, so uploading the song needs no system
        // UI.
        editProfile(graph.authViewModel(), vm(), picked = Uri.fromFile(song))
        until { shows("Загрузить песню") }
        compose.onNodeWithText("Загрузить песню").performScrollTo().performClick()
        // "Заменить трек" appears only once the upload is done.
        until { shows("Заменить трек") }
        compose.onNodeWithText("▶").performClick()
        compose.onNodeWithText("Удалить").performScrollTo().performClick()
        until { shows("Загрузить песню") }
        // After deletion, either the call fails or the stream URL is null. runCatching turns both
        // cases into null.
        assertEquals(null, runCatching { runBlocking { graph.api().myProfileMusic() }.streamUrl }.getOrNull())
    }

    @Test
    fun `ST7 uploads profile music in chunks and plays it back from the profile`() {
        signUp()
        val music = graph.profileMusicUploadManager()
        val track = ByteArray(200_000) { (it % 251).toByte() }
        // The upload manager sends the 200 000-byte track. The test then polls the manager's state
        // rather than the server.
        music.upload(RuntimeEnvironment.getApplication(), track, "song.mp3", "audio/mpeg")
        // The loop stops on either outcome, so a failed upload fails at the assert below instead
        // of timing out.
        until { music.state.value.status == "done" || music.state.value.status == "error" }
        assertEquals("done", music.state.value.status)
        val url = runBlocking { graph.api().myProfileMusic() }.streamUrl
        // The stream URL is relative, so it is joined to the server's base URL. The bytes served
        // back must equal the uploaded track exactly.
        okhttp3.OkHttpClient().newCall(okhttp3.Request.Builder().url(server.baseUrl + url).build()).execute().use {
            assertTrue(track.contentEquals(it.body!!.bytes()))
        }
    }
}
