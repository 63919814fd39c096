// Stands for the org.webrtc API of the WebRTC engine, whose native library cannot load on this JVM:
// the events a renderer reports.
package org.webrtc;

public class RendererCommon {
  public interface RendererEvents {}
}
