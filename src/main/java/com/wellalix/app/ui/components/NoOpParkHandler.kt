/*
 * Provides a module-visible handler that ignores its URI list and string.
 */
package com.wellalix.app.ui.components

import android.net.Uri

@Suppress("UnusedParameter")
internal val NoOpParkHandler: (List<Uri>, String) -> Unit = { _, _ -> }
