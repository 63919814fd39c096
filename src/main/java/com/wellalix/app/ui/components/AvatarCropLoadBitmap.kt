/*
 * Adapts loadAvatarBitmap for a given context and URI into a suspend function object whose result
 * may be null. The scope argument is ignored.
 */
package com.wellalix.app.ui.components

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import kotlinx.coroutines.CoroutineScope

internal class AvatarCropLoadBitmap(
    private val context: Context,
    private val uri: Uri,
) : suspend (CoroutineScope) -> Bitmap? {
    override suspend fun invoke(scope: CoroutineScope): Bitmap? =
        loadAvatarBitmap(context, uri)
}
