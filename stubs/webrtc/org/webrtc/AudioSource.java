// Stands for the org.webrtc API of the WebRTC engine, whose native library cannot load on this JVM:
// the microphone source of a local audio track.
package org.webrtc;

public class AudioSource {
  public void dispose() {}
}
