// Stands for the org.webrtc API of the WebRTC engine, whose native library cannot load on this JVM:
// a data channel (the app opens none; the type appears in PeerConnection.Observer).
package org.webrtc;

public class DataChannel {}
