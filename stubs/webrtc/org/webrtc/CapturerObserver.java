// Stands for the org.webrtc API of the WebRTC engine, whose native library cannot load on this JVM:
// what a capturer reports its start and stop to.
package org.webrtc;

public interface CapturerObserver {
  void onCapturerStarted(boolean success);

  void onCapturerStopped();
}
