// Stands for the org.webrtc API of the WebRTC engine, whose native library cannot load on this JVM:
// the sending side of one local track.
package org.webrtc;

public class RtpSender {
  RtpSender() {}
}
