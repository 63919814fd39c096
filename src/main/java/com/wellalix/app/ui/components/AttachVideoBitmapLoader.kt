/*
 * Forwards context and uri unchanged to loadAttachBitmap and returns its nullable bitmap result.
 */
package com.wellalix.app.ui.components

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri

internal fun loadAttachVideoBitmap(context: Context, uri: Uri): Bitmap? = loadAttachBitmap(context, uri)
