// Stands for the org.webrtc API of the WebRTC engine, whose native library cannot load on this JVM:
// a media section's pair of sender and receiver.
package org.webrtc;

public class RtpTransceiver {
  private final RtpReceiver receiver;

  RtpTransceiver(RtpReceiver receiver) { this.receiver = receiver; }

  public RtpReceiver getReceiver() { return receiver; }
}
