// Stands for the org.webrtc API of the WebRTC engine, whose native library cannot load on this JVM:
// the callbacks of creating and setting session descriptions.
package org.webrtc;

public interface SdpObserver {
  void onCreateSuccess(SessionDescription sdp);

  void onSetSuccess();

  void onCreateFailure(String error);

  void onSetFailure(String error);
}
