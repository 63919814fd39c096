// Stands for the org.webrtc API of the WebRTC engine, whose native library cannot load on this JVM:
// an audio track.
package org.webrtc;

public class AudioTrack extends MediaStreamTrack {
  AudioTrack(String id) { super(id, AUDIO_TRACK_KIND); }
}
