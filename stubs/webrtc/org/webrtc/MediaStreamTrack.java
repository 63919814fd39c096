// Stands for the org.webrtc API of the WebRTC engine, whose native library cannot load on this JVM:
// a local or remote media track that can be switched on and off.
package org.webrtc;

public class MediaStreamTrack {
  public static final String AUDIO_TRACK_KIND = "audio";
  public static final String VIDEO_TRACK_KIND = "video";

  private final String id;
  private final String kind;
  private volatile boolean enabled = true;
  private volatile boolean disposed;

  MediaStreamTrack(String id, String kind) {
    this.id = id;
    this.kind = kind;
  }

  public String id() { return id; }

  public String kind() { return kind; }

  public boolean setEnabled(boolean enable) {
    if (disposed) throw new IllegalStateException("MediaStreamTrack has been disposed.");
    enabled = enable;
    return true;
  }

  public void dispose() { disposed = true; }
}
