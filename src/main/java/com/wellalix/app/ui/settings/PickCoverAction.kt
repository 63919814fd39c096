/*
 * Wraps the content picker launcher in a click handler that requests any image type.
 */
package com.wellalix.app.ui.settings

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher

internal fun pickCoverAction(
    pickCover: ManagedActivityResultLauncher<String, Uri?>
): () -> Unit = {
    pickCover.launch("image/*")
}
