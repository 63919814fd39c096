// Stands for the org.webrtc API of the WebRTC engine, whose native library cannot load on this JVM:
// the default encoders (VP8, H.264).
package org.webrtc;

public class DefaultVideoEncoderFactory implements VideoEncoderFactory {
  public DefaultVideoEncoderFactory(EglBase.Context eglContext, boolean enableIntelVp8Encoder, boolean enableH264HighProfile) {}
}
