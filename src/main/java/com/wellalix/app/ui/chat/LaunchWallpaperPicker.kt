/*
 * Launches the content picker restricted to image MIME types; the chosen Uri goes to the
 * launcher's registered result callback.
 */
package com.wellalix.app.ui.chat

import android.net.Uri

import androidx.activity.compose.ManagedActivityResultLauncher

internal class LaunchWallpaperPicker(
    private val pickWallpaperImage: ManagedActivityResultLauncher<String, Uri?>,
) : () -> Unit {
    override fun invoke() {
        pickWallpaperImage.launch("image/*")
    }
}
