// Stands for the org.webrtc API of the WebRTC engine, whose native library cannot load on this JVM:
// a video track and the sinks (renderers) it draws into.
package org.webrtc;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class VideoTrack extends MediaStreamTrack {
  final Set<VideoSink> sinks = new CopyOnWriteArraySet<>();

  VideoTrack(String id) { super(id, VIDEO_TRACK_KIND); }

  public void addSink(VideoSink sink) { sinks.add(sink); }

  public void removeSink(VideoSink sink) { sinks.remove(sink); }
}
