// Stands for the org.webrtc API of the WebRTC engine, whose native library cannot load on this JVM:
// the default decoders.
package org.webrtc;

public class DefaultVideoDecoderFactory implements VideoDecoderFactory {
  public DefaultVideoDecoderFactory(EglBase.Context eglContext) {}
}
