// Stands for the org.webrtc API of the WebRTC engine, whose native library cannot load on this JVM:
// the texture that a camera capturer writes frames into.
package org.webrtc;

public class SurfaceTextureHelper {
  private final String threadName;

  private SurfaceTextureHelper(String threadName) { this.threadName = threadName; }

  public static SurfaceTextureHelper create(String threadName, EglBase.Context sharedContext) {
    return new SurfaceTextureHelper(threadName);
  }

  public void dispose() {}
}
