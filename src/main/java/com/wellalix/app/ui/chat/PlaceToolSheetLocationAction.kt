/*
 * Asks for both fine and coarse location permission in one request through the supplied launcher;
 * the launcher's result callback decides what happens next.
 */
package com.wellalix.app.ui.chat

import android.Manifest
import androidx.activity.compose.ManagedActivityResultLauncher

internal class PlaceToolSheetLocationAction(
    private val locPerm: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
) : () -> Unit {
    override fun invoke() {
        locPerm.launch(
            arrayOf(
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION,
            ),
        )
    }
}
