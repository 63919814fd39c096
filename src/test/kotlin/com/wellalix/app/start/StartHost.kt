package com.wellalix.app.start

import android.app.Service
import android.os.Looper
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider
import com.wellalix.app.QchatApp
import java.time.Duration
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/**
 * The part of the start that Android's host does and Robolectric doesn't: it creates the manifest's
 * startup provider (whose initializers start ProcessLifecycleOwner) before the first activity, runs
 * each service the app starts (Robolectric only records the request) until the app stops it, and at
 * the end lets the process go, so that the next test starts as a new process would.
 */
class StartHost : ExternalResource() {
    private val running = mutableMapOf<String, ServiceController<out Service>>()
    private var startId = 0

    private val app get() = RuntimeEnvironment.getApplication() as QchatApp

    override fun before() {
        Robolectric.setupContentProvider(InitializationProvider::class.java, "${app.packageName}.androidx-startup")
    }

    /** Runs the services the app started since the last call and ends those it stopped. */
    fun runServices() {
        val shadow = shadowOf(app)
        generateSequence { shadow.nextStartedService }.forEach { intent ->
            val name = intent.component!!.className
            val service = running.getOrPut(name) {
                @Suppress("UNCHECKED_CAST")
                Robolectric.buildService(Class.forName(name) as Class<Service>, intent).create()
            }
            service.withIntent(intent).startCommand(0, ++startId)
        }
        generateSequence { shadow.nextStoppedService }.forEach { running.remove(it.component!!.className)?.destroy() }
        running.entries.filter { shadowOf(it.value.get()).isStoppedBySelf }.forEach { running.remove(it.key)!!.destroy() }
    }

    /** The names of the services that run now. */
    val services: Set<String> get() = running.keys

    override fun after() {
        running.values.forEach { it.destroy() }
        running.clear()
        // The process ends: its activities are gone, so ProcessLifecycleOwner stops after its delay;
        // the app's observer and the startup initializers go with the process.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        ProcessLifecycleOwner.get().lifecycle.removeObserver(app.presenceLifecycle)
        AppInitializer::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
    }
}
