package com.wellalix.app

import android.app.Application
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.hasText
import com.wellalix.app.data.api.BackendUrl
import com.wellalix.app.util.CrashGuard
import com.wellalix.stubserver.StubServer
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * E5: a crash soon after start (the crash guard installed as the app does at start) puts the next
 * start in safe mode, which shows the report, and its way back clears it.
 */
@RunWith(RobolectricTestRunner::class)
class SafeModeTest {
    @get:Rule
    val compose = createComposeRule()

    private lateinit var server: StubServer
    private val app: Application get() = RuntimeEnvironment.getApplication()
    private val previousHandler = Thread.getDefaultUncaughtExceptionHandler()

    @Before
    fun setUp() {
        server = StubServer.start()
        BackendUrl.base = server.baseUrl
        Thread.setDefaultUncaughtExceptionHandler(null)
        CrashGuard.install(app)
        CrashGuard.markAppStart(app)
    }

    @After
    fun tearDown() {
        Thread.setDefaultUncaughtExceptionHandler(previousHandler)
        CrashGuard.clearCrash(app)
        server.stop()
    }

    private fun crash(message: String) =
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), IllegalStateException(message))

    @Test
    fun `E5 a crash at start leads to safe mode with its report, and continuing leaves it`() {
        crash("boom at start")
        assertTrue(CrashGuard.shouldUseSafeMode(app))
        assertTrue(server.store.tx { crashReports.any { "boom at start" in it.toString() } })
        // Shown outside an activity, the way back only clears the crash: recreating the test's own
        // activity would leave its composition behind for the next tests.
        compose.setContent { CompositionLocalProvider(LocalContext provides app) { SafeModeScreen() } }
        compose.onNode(hasText("boom at start", substring = true)).assertExists()
        compose.onNodeWithText("Продолжить").performClick()
        assertFalse(CrashGuard.shouldUseSafeMode(app))
    }

    @Test
    fun `E5 a crash in a background service does not arm safe mode`() {
        crash("socket lost in QchatWsService")
        assertFalse(CrashGuard.shouldUseSafeMode(app))
    }
}
