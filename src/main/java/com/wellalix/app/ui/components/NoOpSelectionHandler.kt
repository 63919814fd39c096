/*
 * Defines a file-private selection handler that ignores its URIs, flag and string.
 */
package com.wellalix.app.ui.components

import android.net.Uri

@Suppress("UnusedParameter")
private val NoOpSelectionHandler: (List<Uri>, Boolean, String) -> Unit = { _, _, _ -> }
