// Stands for the org.webrtc API of the WebRTC engine, whose native library cannot load on this JVM:
// the source of a local video track, fed by a capturer.
package org.webrtc;

public class VideoSource {
  volatile boolean capturing;

  public CapturerObserver getCapturerObserver() {
    return new CapturerObserver() {
      @Override public void onCapturerStarted(boolean success) { capturing = success; }

      @Override public void onCapturerStopped() { capturing = false; }
    };
  }

  public void dispose() { capturing = false; }
}
