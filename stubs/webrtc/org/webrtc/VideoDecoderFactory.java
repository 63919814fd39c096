// Stands for the org.webrtc API of the WebRTC engine, whose native library cannot load on this JVM:
// the codecs a peer connection can receive.
package org.webrtc;

public interface VideoDecoderFactory {}
