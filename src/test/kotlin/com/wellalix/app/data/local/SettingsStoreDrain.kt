package com.wellalix.app.data.local

import android.os.Looper
import androidx.datastore.preferences.core.edit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import org.junit.rules.ExternalResource
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Lets the settings DataStore finish its edits before Robolectric resets the main looper.
 * DataStore runs an edit's transform in the caller's context, so an edit that a view model starts
 * on the main thread queues its transform on the main looper, and the reset between tests drops it.
 * The store lives as long as the JVM and takes edits one at a time: that one lost transform would
 * hang every later edit of the suite. A no-op edit from a worker, awaited while the main looper
 * turns, is done only once every earlier edit is. Use it as the outermost rule (order = -1), so it
 * runs after the compose rule has torn its content down.
 */
class SettingsStoreDrain : ExternalResource() {
    override fun after() {
        val store = RuntimeEnvironment.getApplication().settingsDataStore
        repeat(2) {
            val barrier = CoroutineScope(Dispatchers.IO).async { store.edit { } }
            val end = System.currentTimeMillis() + 10_000
            while (!barrier.isCompleted && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(5)
            }
        }
    }
}
