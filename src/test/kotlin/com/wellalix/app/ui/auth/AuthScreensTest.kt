/*
 * Drives the sign-in, registration, mailed-code, password-reset and splash screens in a
 * Robolectric compose rule, with a real AuthViewModel from DataTestComponent talking to a
 * StubServer that each test starts afresh. The tests type into fields found by their label and
 * click buttons by their text. They then poll with await, which runs the main looper and lets
 * compose settle until a flag set by a screen callback, or some server or view-model state,
 * changes. Suspending repository work goes through offMain, so it runs on the IO dispatcher while
 * the main thread keeps being pumped. Each test ends by stopping its server.
 */
package com.wellalix.app.ui.auth

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.wellalix.app.data.api.BackendUrl
import com.wellalix.app.data.local.SettingsStoreDrain
import com.wellalix.app.data.local.AppLanguage
import com.wellalix.app.di.DataTestComponent
import com.wellalix.app.ui.i18n.ProvideL10n
import com.wellalix.app.ui.splash.SplashScreen
import com.wellalix.app.ui.theme.QchatTheme
import com.wellalix.stubserver.StubServer
import com.wellalix.stubserver.Totp
import com.wellalix.stubserver.endSession
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import android.os.Looper
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The sign-in screens driven by hand, with the real AuthViewModel against the replacement server. */
/** A tall screen, so the whole form is in view without scrolling. */
@Config(qualifiers = "w400dp-h1600dp")
@RunWith(RobolectricTestRunner::class)
class AuthScreensTest {
    /**
     * JUnit applies lower rule orders as outer rules, so order -1 puts the drain around the
     * compose rule: it starts before the content is set and finishes after it is torn down.
     */
    @get:Rule(order = -1)
    val drain = SettingsStoreDrain()
    @get:Rule
    val compose = createComposeRule()
    /**
     * The server, graph and view model are rebuilt in setUp. JUnit also makes a new instance for
     * each test, so the flags below start false every time.
     */
    private lateinit var server: StubServer
    private lateinit var graph: DataTestComponent
    private lateinit var vm: AuthViewModel
    /**
     * Set only by AuthScreen's onLoggedIn callback, and then read by await in awaitLoggedIn.
     */
    private var loggedIn = false
    private var codeSent = false

    @Before
    fun setUp() {
        server = StubServer.start()
        // The base URL is assigned before the graph is created, so anything the graph reads from
        // it when it is built points at this test's server.
        BackendUrl.base = server.baseUrl
        graph = DataTestComponent.create(RuntimeEnvironment.getApplication())
        vm = graph.authViewModel()
    }

    @After
    fun tearDown() = server.stop()

    /**
     * Every screen is shown in the theme with Russian strings, which is why the labels the tests
     * look up are Russian.
     */
    private fun show(content: @Composable () -> Unit) = compose.setContent {
        QchatTheme { ProvideL10n(AppLanguage.RU) { content() } }
    }

    private fun authScreen() = show {
        AuthScreen(vm, onLoggedIn = { loggedIn = true }, onForgotPassword = {}, onEmailCodeSent = { codeSent = true })
    }

    /** A user made through the server, then signed out again, as one who comes back to log in. */
    private fun existingUser(totp: Boolean = false): String? = offMain {
        val repo = graph.authRepository()
        repo.register("ann@test.example", "secret1", "Ann", "ann").getOrThrow()
        // With totp, the secret from setupTotp is confirmed by enabling TOTP with a code computed
        // from it. The secret is returned so the test can compute a later code; without totp the
        // result is null.
        val secret = if (totp) repo.setupTotp().getOrThrow().secret.also { repo.enableTotp(Totp.code(it)).getOrThrow() } else null
        // Logging out after registering leaves the account on the server but the app signed out.
        repo.logout()
        secret
    }

    /**
     * Fills both fields and clicks; it does not wait for the server's answer, so callers follow it
     * with await.
     */
    private fun logIn(email: String, password: String) {
        field("E-mail или ник").performTextInput(email)
        field("Пароль").performTextInput(password)
        compose.onNodeWithText("Войти").performClick()
    }

    /** Server answers come back through the main looper, which Robolectric runs only when told. */
    private fun await(check: () -> Boolean) {
        // The loop gives up after 10 000 ms, and check then throws IllegalStateException with
        // "timed out".
        val end = System.currentTimeMillis() + 10_000
        while (!check()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            // Each pass runs the main looper's pending tasks, lets compose recompose, then sleeps
            // 20 ms so work on other threads can move on.
            shadowOf(Looper.getMainLooper()).idle()
            compose.waitForIdle()
            Thread.sleep(20)
        }
    }

    /**
     * Runs [block] off the main thread while the main looper keeps running: the view model's
     * collectors resume on it, and a settings edit that one of them started waits for it.
     */
    private fun <T> offMain(block: suspend () -> T): T {
        // block runs on an IO thread in a new scope, so a view-model callback that needs the main
        // looper can still run while the test waits.
        val job = CoroutineScope(Dispatchers.IO).async { block() }
        // Waiting here pumps the main looper. Blocking on the job directly would leave main-thread
        // work it depends on unrun.
        await { job.isCompleted }
        // The job has already completed, so runBlocking only returns its value or rethrows what
        // block threw.
        return runBlocking { job.await() }
    }

    /**
     * Requiring a SetText action picks the editable field with this label, not a button or heading
     * with the same text.
     */
    private fun field(label: String) = compose.onNode(hasText(label) and hasSetTextAction())

    /**
     * Returns false instead of failing when nothing matches, so it can be polled inside await.
     */
    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    private fun awaitLoggedIn() {
        await { loggedIn }
        // Token storage is checked as well, so the callback alone does not count as being signed
        // in.
        assertTrue(offMain { graph.tokenStorage().isLoggedIn().first() })
    }

    @Test
    fun `A1 logs in with email and password`() {
        existingUser()
        authScreen()
        logIn("ann@test.example", "secret1")
        awaitLoggedIn()
    }

    @Test
    fun `A1 a wrong password shows the error and stays signed out`() {
        existingUser()
        authScreen()
        logIn("ann@test.example", "wrong12")
        await { shown("Неверный email или пароль") }
        // The error text has already appeared at this point, so the flag shows the failed login
        // did not call onLoggedIn.
        assertTrue(!loggedIn)
    }

    @Test
    fun `A1 an empty password keeps the button off`() {
        authScreen()
        field("E-mail или ник").performTextInput("ann@test.example")
        // The password field stays empty, and that alone keeps the login button disabled.
        compose.onNodeWithText("Войти").assertIsNotEnabled()
    }

    @Test
    fun `A1 the 2FA step asks for the code and then logs in`() {
        val secret = existingUser(totp = true)!!
        authScreen()
        logIn("ann@test.example", "secret1")
        // The server answers 2FA_REQUIRED: the button waits for six digits.
        compose.waitForIdle()
        await { shown("Войти") }
        compose.onNodeWithText("Войти").assertIsNotEnabled()
        assertTrue(!loggedIn)
        // The code is computed now from the secret returned by existingUser, so it falls in the
        // current time window.
        field("2FA код (если включён)").performTextInput(Totp.code(secret))
        compose.onNodeWithText("Войти").performClick()
        awaitLoggedIn()
    }

    @Test
    fun `A2 registers, is signed in, and logs in again after logging out`() {
        authScreen()
        compose.onNodeWithText("Регистрация").performClick()
        field("Имя").performTextInput("Bob")
        field("Логин").performTextInput("bob")
        field("E-mail").performTextInput("bob@test.example")
        field("Пароль").performTextInput("secret1")
        compose.onNodeWithText("Создать аккаунт").performClick()
        awaitLoggedIn()
        val me = offMain { graph.tokenStorage().currentUser.first() }!!
        // The stored user carries the display name and login that were typed into the registration
        // form.
        assertTrue(me.displayName == "Bob" && me.username == "bob")
        // Signed out, the same form logs the new account back in (the fields keep what was typed).
        vm.logout()
        // The flag is reset so that awaitLoggedIn below waits for a fresh onLoggedIn call.
        loggedIn = false
        // The view model must report signed out before the form is used again; isLoggedIn is
        // nullable, so this compares with false.
        await { vm.isLoggedIn.value == false }
        compose.onNodeWithText("Вход").performClick()
        compose.onNodeWithText("Войти").performClick()
        awaitLoggedIn()
    }

    @Test
    fun `A3 A4 A8 the code chip the server offers signs in with a code from the mail`() {
        // screen is Compose state, so the verify callback's assignment recomposes into
        // EmailCodeVerifyScreen. newUser stays null until onVerified reports.
        var screen by mutableStateOf("auth")
        var newUser: Boolean? = null
        show {
            if (screen == "auth") AuthScreen(vm, onLoggedIn = {}, onForgotPassword = {}, onEmailCodeSent = { screen = "verify" })
            else EmailCodeVerifyScreen(vm, onVerified = { newUser = it }, onBack = {})
        }
        // The code chip is awaited, not clicked at once, because the test expects it only once the
        // server has offered it.
        await { shown("Код") }
        compose.onNodeWithText("Код").performClick()
        field("E-mail").performTextInput("carl@test.example")
        compose.onNodeWithText("Получить код").performClick()
        await { screen == "verify" }
        // The code is taken from the stub server's record of the last mail sent to this address.
        field("Код из письма").performTextInput(server.lastMailedCode("carl@test.example")!!)
        compose.onNodeWithText("Подтвердить").performClick()
        await { newUser != null }
        // carl had no account before, so verification reports a new user and leaves the app signed
        // in.
        assertEquals(true, newUser)
        assertTrue(offMain { graph.tokenStorage().isLoggedIn().first() })
    }

    @Test
    fun `A6 A7 resets the password with the mailed code`() {
        existingUser()
        var screen by mutableStateOf("forgot")
        var done = false
        show {
            if (screen == "forgot") ForgotPasswordScreen(vm, onCodeSent = { screen = "reset" }, onBack = {})
            else ResetPasswordScreen(vm, onDone = { done = true }, onBack = {})
        }
        field("E-mail").performTextInput("ann@test.example")
        compose.onNodeWithText("Получить код").performClick()
        await { screen == "reset" }
        field("Код из письма").performTextInput(server.lastMailedCode("ann@test.example")!!)
        field("Новый пароль").performTextInput("newpass1")
        compose.onNodeWithText("Сохранить пароль").performClick()
        await { done }
        // The new password is proven by logging in through the repository directly, not through
        // the UI.
        assertTrue(offMain { graph.authRepository().login("ann@test.example", "newpass1").isSuccess })
    }

    @Test
    fun `A5 Google sign-in stays hidden while the server says it is disabled`() {
        var enabled: Boolean? = null
        // The flag is read from the server first, so the later check for a missing Google button
        // rests on a known false.
        vm.loadGoogleAuthEnabled { enabled = it }
        await { enabled != null }
        assertEquals(false, enabled)
        authScreen()
        await { shown("Войти") }
        assertFalse(shown("Google"))
    }

    @Test
    fun `SP1 the splash goes to auth when signed out and to main when signed in`() {
        var target: String? = null
        // The splash receives the collected session state, and its callback records the route it
        // chooses.
        show { SplashScreen(vm.isLoggedIn.collectAsState().value) { target = it } }
        // The splash holds 1.4 s on the test clock once the session state is known.
        await { vm.isLoggedIn.value == false }
        // Advancing 1 500 ms passes the 1.4 s hold, so the navigation has happened by the time
        // target is checked.
        compose.mainClock.advanceTimeBy(1_500)
        assertEquals("auth", target)
        // Registering through the repository signs the app in without any screen, and
        // vm.isLoggedIn must follow that change.
        offMain { graph.authRepository().register("ann@test.example", "secret1", "Ann", "ann").getOrThrow() }
        await { vm.isLoggedIn.value == true }
        compose.mainClock.advanceTimeBy(1_500)
        assertEquals("main", target)
    }

    @Test
    fun `A9 A10 the socket follows the session, and a session the server ends signs the app out`() {
        existingUser()
        authScreen()
        logIn("ann@test.example", "secret1")
        awaitLoggedIn()
        val ws = graph.webSocketClient()
        // Login connects once from its callback and once from the token's change; the first socket
        // is replaced, so wait until the server holds just the one that stays.
        val settled = { ws.connected.value && server.store.hub.conns.values.sumOf { it.size } == 1 }
        await(settled)
        // Checking again after 300 ms catches a second connection that opens just after the first
        // one settles.
        Thread.sleep(300)
        await(settled)
        // Every session in the store is ended inside one transaction, so no token stays valid.
        server.store.tx { sessions.values.toList().forEach { endSession(it) } }
        // Both the view model and the socket must drop; the !! assumes isLoggedIn is non-null
        // after login.
        await { !vm.isLoggedIn.value!! && !ws.connected.value }
    }
}
