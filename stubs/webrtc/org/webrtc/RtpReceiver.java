// Stands for the org.webrtc API of the WebRTC engine, whose native library cannot load on this JVM:
// the receiving side of one remote track.
package org.webrtc;

public class RtpReceiver {
  private final MediaStreamTrack track;

  RtpReceiver(MediaStreamTrack track) { this.track = track; }

  public MediaStreamTrack track() { return track; }
}
