/*
 * Public entry point that forwards loading an editor bitmap from a Uri to loadEditableBitmap.
 */
package com.wellalix.app.ui.components

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri

suspend fun loadBitmapForEditor(context: Context, uri: Uri): Bitmap = loadEditableBitmap(context, uri)
