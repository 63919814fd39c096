// Stands for the org.webrtc API of the WebRTC engine, whose native library cannot load on this JVM:
// the GL context that renderers and encoders share (no GL here: a plain handle).
package org.webrtc;

public interface EglBase {
  interface Context {}

  static EglBase create() {
    Context context = new Context() {};
    return new EglBase() {
      @Override public Context getEglBaseContext() { return context; }
    };
  }

  Context getEglBaseContext();
}
