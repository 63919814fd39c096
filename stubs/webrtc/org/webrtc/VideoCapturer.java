// Stands for the org.webrtc API of the WebRTC engine, whose native library cannot load on this JVM:
// a source of video frames (camera or screen).
package org.webrtc;

public interface VideoCapturer {
  void initialize(SurfaceTextureHelper surfaceTextureHelper, android.content.Context applicationContext, CapturerObserver capturerObserver);

  void startCapture(int width, int height, int framerate);

  void stopCapture() throws InterruptedException;

  void dispose();
}
