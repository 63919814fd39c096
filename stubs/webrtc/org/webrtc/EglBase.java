// Stands for the org.webrtc API of the WebRTC engine, whose native library cannot load on this JVM:
// the GL context that renderers and encoders share (no GL here: a plain handle).
package org.webrtc;

public class EglBase {
  public static class Context {}

  private final Context context = new Context();

  public static EglBase create() { return new EglBase(); }

  public Context getEglBaseContext() { return context; }

  public void release() {}
}
