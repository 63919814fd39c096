package com.wellalix.app

import android.app.Application
import com.wellalix.app.data.api.BackendUrl
import com.wellalix.app.util.CrashGuard
import com.wellalix.stubserver.StubServer
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * E5: a crash soon after start (the crash guard installed as the app does at start) puts the next
 * start in safe mode and is reported to the server; clearing it, as SafeModeScreen's way back does,
 * leaves safe mode.
 */
@RunWith(RobolectricTestRunner::class)
class SafeModeTest {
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
    fun `E5 a crash at start leads to safe mode and reports it, and clearing it leaves safe mode`() {
        crash("boom at start")
        assertTrue(CrashGuard.shouldUseSafeMode(app))
        assertTrue(server.store.tx { crashReports.any { "boom at start" in it.toString() } })
        // The safe-mode screen's way back (SafeModeScreen) clears the crash.
        CrashGuard.clearCrash(app)
        assertFalse(CrashGuard.shouldUseSafeMode(app))
    }

    @Test
    fun `E5 a crash in a background service does not arm safe mode`() {
        crash("socket lost in QchatWsService")
        assertFalse(CrashGuard.shouldUseSafeMode(app))
    }
}
