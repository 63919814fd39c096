// Stands for the org.webrtc API of the WebRTC engine, whose native library cannot load on this JVM:
// a session description that the stand-in engine writes and parses as SDP text.
package org.webrtc;

public class SessionDescription {
  public enum Type { OFFER, PRANSWER, ANSWER, ROLLBACK }

  public final Type type;
  public final String description;

  public SessionDescription(Type type, String description) {
    this.type = type;
    this.description = description;
  }
}
