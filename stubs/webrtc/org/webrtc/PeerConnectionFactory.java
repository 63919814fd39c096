// Stands for the org.webrtc API of the WebRTC engine, whose native library cannot load on this JVM:
// makes peer connections, sources and tracks.
package org.webrtc;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Builds peer connections and id-only tracks, accepts and ignores initialization and codec
 * factories, and gives remote track ids from one process-wide counter.
 */
public class PeerConnectionFactory {
  public static class InitializationOptions {
    public static Builder builder(android.content.Context applicationContext) { return new Builder(); }

    public static class Builder {
      public InitializationOptions createInitializationOptions() { return new InitializationOptions(); }
    }
  }

  public static class Builder {
    public Builder setVideoEncoderFactory(VideoEncoderFactory factory) { return this; }

    public Builder setVideoDecoderFactory(VideoDecoderFactory factory) { return this; }

    public PeerConnectionFactory createPeerConnectionFactory() { return new PeerConnectionFactory(); }
  }

  private static final AtomicInteger remoteIds = new AtomicInteger();

  public static void initialize(InitializationOptions options) {}

  public static Builder builder() { return new Builder(); }

  public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration rtcConfig, PeerConnection.Observer observer) {
    return new PeerConnection(rtcConfig, observer);
  }

  public AudioSource createAudioSource(MediaConstraints constraints) { return new AudioSource(); }

  public AudioTrack createAudioTrack(String id, AudioSource source) { return new AudioTrack(id); }

  public VideoSource createVideoSource(boolean isScreencast) { return new VideoSource(); }

  public VideoTrack createVideoTrack(String id, VideoSource source) { return new VideoTrack(id); }

  static String nextRemoteId(String kind) { return kind + "-remote-" + remoteIds.incrementAndGet(); }
}
