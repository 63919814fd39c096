// Stands for the org.webrtc API of the WebRTC engine, whose native library cannot load on this JVM:
// the screen capturer fed by a MediaProjection; it holds the consent intent and reports itself
// started to its video source.
package org.webrtc;

import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjection;

public class ScreenCapturerAndroid implements VideoCapturer {
  private final Intent mediaProjectionPermissionResultData;
  private CapturerObserver observer;

  public ScreenCapturerAndroid(Intent mediaProjectionPermissionResultData, MediaProjection.Callback mediaProjectionCallback) {
    this.mediaProjectionPermissionResultData = mediaProjectionPermissionResultData;
  }

  @Override public void initialize(SurfaceTextureHelper helper, Context context, CapturerObserver observer) { this.observer = observer; }

  @Override public void startCapture(int width, int height, int framerate) {
    if (observer != null) observer.onCapturerStarted(mediaProjectionPermissionResultData != null);
  }

  @Override public void stopCapture() {
    if (observer != null) observer.onCapturerStopped();
  }

  @Override public void dispose() {}
}
