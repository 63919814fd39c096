/*
 * Click handler that opens the system content picker through the given launcher, limited to any
 * image MIME type.
 */
package com.wellalix.app.ui.gallery

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher

internal class ProfileGalleryPickAction(
    private val pickImage: ManagedActivityResultLauncher<String, Uri?>,
) : () -> Unit {
    override fun invoke() {
        pickImage.launch("image/*")
    }
}
