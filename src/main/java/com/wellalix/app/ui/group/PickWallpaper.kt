package com.wellalix.app.ui.group

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher

internal class PickWallpaper(
    private val launcher: ManagedActivityResultLauncher<String, Uri?>
) : () -> Unit {
    override fun invoke() = launcher.launch("image/*")
}
