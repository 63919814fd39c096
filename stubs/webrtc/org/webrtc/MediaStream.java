// Stands for the org.webrtc API of the WebRTC engine, whose native library cannot load on this JVM:
// the remote stream that carries the tracks of one peer.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class MediaStream {
  public final List<AudioTrack> audioTracks = new ArrayList<>();
  public final List<VideoTrack> videoTracks = new ArrayList<>();
  MediaStream() {}
}
