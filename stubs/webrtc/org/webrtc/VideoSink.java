// Stands for the org.webrtc API of the WebRTC engine, whose native library cannot load on this JVM:
// whatever a video track draws into (a renderer).
package org.webrtc;

public interface VideoSink {}
