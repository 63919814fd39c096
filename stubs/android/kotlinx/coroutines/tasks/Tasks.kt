// Stands for kotlinx-coroutines-play-services' Task.await(), whose Task class (play-services-tasks)
// is served only by Google's Maven.
package kotlinx.coroutines.tasks

import com.google.android.gms.tasks.Task

/** Settled tasks only: returns the value or throws the failure. */
@Suppress("RedundantSuspendModifier")
suspend fun <T> Task<T>.await(): T? = result
