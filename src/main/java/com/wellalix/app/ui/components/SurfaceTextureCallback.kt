/*
 * Binds the shared ExoPlayer to a TextureView's surface for as long as the surface exists. When
 * the surface becomes available, any current player renders into this view and the view is
 * recorded in boundTexture. When the surface is destroyed, the player detaches and boundTexture is
 * cleared only if it still points at this view. Size changes and frame updates need no action.
 */
package com.wellalix.app.ui.components

import android.graphics.SurfaceTexture
import android.view.TextureView
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer

internal class SurfaceTextureCallback(
    private val textureView: TextureView,
    private val boundTexture: MutableState<TextureView?>,
    private val exo: MutableState<ExoPlayer?>
) : TextureView.SurfaceTextureListener {
    override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
        // If no player exists yet, only boundTexture is recorded.
        exo.value?.setVideoTextureView(textureView)
        boundTexture.value = textureView
    }

    override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {
        Unit
    }

    override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
        exo.value?.clearVideoTextureView(textureView)
        if (boundTexture.value === textureView) boundTexture.value = null
        // Returning true tells the TextureView to release the SurfaceTexture itself.
        return true
    }

    override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {
        Unit
    }
}
