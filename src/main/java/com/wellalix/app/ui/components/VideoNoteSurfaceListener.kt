/*
 * Connects the preview ExoPlayer to a TextureView for as long as that view's surface exists. It
 * attaches the view when the surface becomes available and detaches it when the surface is
 * destroyed.
 */
package com.wellalix.app.ui.components

import android.graphics.SurfaceTexture
import android.view.TextureView
import androidx.media3.exoplayer.ExoPlayer

internal class VideoNoteSurfaceListener(
    private val previewPlayer: ExoPlayer,
    private val textureView: TextureView
) : TextureView.SurfaceTextureListener {
    override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
        previewPlayer.setVideoTextureView(textureView)
    }
    override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {}
    override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
        previewPlayer.clearVideoTextureView(textureView)
        // Returning true tells the TextureView that it may release the SurfaceTexture itself.
        return true
    }
    override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {}
}
