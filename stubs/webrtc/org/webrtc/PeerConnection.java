// Stands for the org.webrtc API of the WebRTC engine, whose native library cannot load on this JVM:
// a peer connection that writes the SDP offers/answers and ICE candidates the app sends, takes the
// remote ones, and runs ICE connectivity checks over a UDP socket on 127.0.0.1, so two apps that
// exchange their signalling through the server see the connection reach CONNECTED. Media frames
// are not carried. Callbacks run on one "signaling" thread, as in the engine.
package org.webrtc;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs offer/answer negotiation as a small state machine on one shared single-thread executor and
 * writes minimal SDP with an ice-ufrag per section. After the first local description it binds one
 * loopback UDP socket, whose receiver and checker threads exchange ufrag-tagged PING/PONG text
 * until the first PONG marks the connection connected.
 */
public class PeerConnection {
  public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED }

  public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

  public enum PeerConnectionState { NEW, CONNECTING, CONNECTED, DISCONNECTED, FAILED, CLOSED }

  public enum IceGatheringState { NEW, GATHERING, COMPLETE }

  public enum SdpSemantics { PLAN_B, UNIFIED_PLAN }

  public enum ContinualGatheringPolicy { GATHER_ONCE, GATHER_CONTINUALLY }

  public interface Observer {
    void onSignalingChange(SignalingState newState);

    void onIceConnectionChange(IceConnectionState newState);

    default void onConnectionChange(PeerConnectionState newState) {}

    void onIceConnectionReceivingChange(boolean receiving);

    void onIceGatheringChange(IceGatheringState newState);

    void onIceCandidate(IceCandidate candidate);

    void onIceCandidatesRemoved(IceCandidate[] candidates);

    void onAddStream(MediaStream stream);

    void onRemoveStream(MediaStream stream);

    void onDataChannel(DataChannel dataChannel);

    void onRenegotiationNeeded();

    default void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams) {}

    default void onTrack(RtpTransceiver transceiver) {}
  }

  public static class IceServer {
    public final List<String> urls;
    public final String username;
    public final String password;

    private IceServer(List<String> urls, String username, String password) {
      this.urls = urls;
      this.username = username;
      this.password = password;
    }

    public static Builder builder(String url) { return new Builder(url); }

    public static class Builder {
      private final String url;
      private String username = "";
      private String password = "";

      private Builder(String url) { this.url = url; }

      public Builder setUsername(String username) { this.username = username; return this; }

      public Builder setPassword(String password) { this.password = password; return this; }

      public IceServer createIceServer() { return new IceServer(List.of(url), username, password); }
    }
  }

  public static class RTCConfiguration {
    public List<IceServer> iceServers;
    public SdpSemantics sdpSemantics = SdpSemantics.UNIFIED_PLAN;
    public ContinualGatheringPolicy continualGatheringPolicy = ContinualGatheringPolicy.GATHER_ONCE;

    public RTCConfiguration(List<IceServer> iceServers) { this.iceServers = iceServers; }
  }

  private static final ExecutorService signaling = Executors.newSingleThreadExecutor(r -> {
    Thread t = new Thread(r, "webrtc-signaling");
    t.setDaemon(true);
    return t;
  });
  private static final SecureRandom random = new SecureRandom();

  private final Observer observer;
  private final List<MediaStreamTrack> localTracks = new CopyOnWriteArrayList<>();
  private final List<SocketAddress> remoteAddresses = new CopyOnWriteArrayList<>();
  private volatile SignalingState signalingState = SignalingState.STABLE;
  private volatile SessionDescription remoteDescription;
  private volatile String localUfrag = randomToken(8);
  private volatile String remoteUfrag;
  private volatile DatagramSocket socket;
  private volatile boolean connected;
  private volatile boolean closed;

  /**
   * The configuration is ignored, so ICE servers and policies have no effect; the engine gathers
   * server-reflexive and relay candidates from the listed servers.
   */
  PeerConnection(RTCConfiguration config, Observer observer) { this.observer = observer; }

  public SignalingState signalingState() { return signalingState; }

  public RtpSender addTrack(MediaStreamTrack track, List<String> streamIds) {
    localTracks.add(track);
    return new RtpSender();
  }

  public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
    boolean audio = has(MediaStreamTrack.AUDIO_TRACK_KIND) || constraints.wants("OfferToReceiveAudio");
    boolean video = has(MediaStreamTrack.VIDEO_TRACK_KIND) || constraints.wants("OfferToReceiveVideo");
    signaling.execute(() -> {
      if (closed) { sdpObserver.onCreateFailure("PeerConnection is closed"); return; }
      sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, writeSdp(audio, video)));
    });
  }

  public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
    signaling.execute(() -> {
      SessionDescription offer = remoteDescription;
      if (closed || signalingState != SignalingState.HAVE_REMOTE_OFFER || offer == null) {
        sdpObserver.onCreateFailure("CreateAnswer called without a remote offer");
        return;
      }
      String sdp = offer.description;
      sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER,
          writeSdp(sdp.contains("m=audio"), sdp.contains("m=video"))));
    });
  }

  public void setLocalDescription(SdpObserver sdpObserver, SessionDescription desc) {
    signaling.execute(() -> {
      SignalingState next = nextState(desc.type, true);
      if (next == null) { sdpObserver.onSetFailure("Called in wrong state: " + signalingState); return; }
      changeSignaling(next);
      sdpObserver.onSetSuccess();
      gather();
    });
  }

  public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription desc) {
    signaling.execute(() -> {
      SignalingState next = nextState(desc.type, false);
      String ufrag = attribute(desc.description, "a=ice-ufrag:");
      if (next == null || ufrag == null) {
        sdpObserver.onSetFailure(next == null ? "Called in wrong state: " + signalingState : "Invalid SDP: no ice-ufrag");
        return;
      }
      boolean fresh = remoteDescription == null;
      remoteDescription = desc;
      remoteUfrag = ufrag;
      changeSignaling(next);
      sdpObserver.onSetSuccess();
      // Remote tracks are announced only for the first remote description and carry no media;
      // later descriptions add no tracks.
      if (fresh) announceRemoteTracks(desc.description);
    });
  }

  /** Takes a remote candidate ("... <ip> <port> typ host") and checks it; false before a remote description. */
  public boolean addIceCandidate(IceCandidate candidate) {
    if (closed || remoteDescription == null || candidate == null) return false;
    String[] parts = candidate.sdp.split(" ");
    if (parts.length < 6) return false;
    try {
      remoteAddresses.add(new InetSocketAddress(InetAddress.getByName(parts[4]), Integer.parseInt(parts[5])));
    } catch (Exception e) {
      return false;
    }
    return true;
  }

  /** New ICE credentials; the app sends a new offer after onRenegotiationNeeded. */
  public void restartIce() {
    localUfrag = randomToken(8);
    connected = false;
    signaling.execute(observer::onRenegotiationNeeded);
  }

  public void close() {
    if (closed) return;
    closed = true;
    signalingState = SignalingState.CLOSED;
    DatagramSocket s = socket;
    if (s != null) s.close();
  }

  public void dispose() { close(); }

  private boolean has(String kind) {
    for (MediaStreamTrack t : localTracks) if (t.kind().equals(kind)) return true;
    return false;
  }

  /**
   * Only an offer in STABLE and an answer to a pending offer are accepted; PRANSWER and ROLLBACK
   * always yield null and fail, though the engine accepts them.
   */
  private SignalingState nextState(SessionDescription.Type type, boolean local) {
    SignalingState s = signalingState;
    if (type == SessionDescription.Type.OFFER && s == SignalingState.STABLE) {
      return local ? SignalingState.HAVE_LOCAL_OFFER : SignalingState.HAVE_REMOTE_OFFER;
    }
    if (type == SessionDescription.Type.ANSWER) {
      if (local && s == SignalingState.HAVE_REMOTE_OFFER) return SignalingState.STABLE;
      if (!local && s == SignalingState.HAVE_LOCAL_OFFER) return SignalingState.STABLE;
    }
    return null;
  }

  private void changeSignaling(SignalingState next) {
    signalingState = next;
    observer.onSignalingChange(next);
  }

  /**
   * Writes only an Opus and a VP8 section, each with a fresh ice-pwd that the peer never checks,
   * and no DTLS fingerprint, unlike the engine's SDP.
   */
  private String writeSdp(boolean audio, boolean video) {
    StringBuilder sb = new StringBuilder()
        .append("v=0\r\n")
        .append("o=- ").append(Math.abs(random.nextLong())).append(" 2 IN IP4 127.0.0.1\r\n")
        .append("s=-\r\nt=0 0\r\n");
    int mid = 0;
    if (audio) sb.append(section("audio", "111", "opus/48000/2", mid++));
    if (video) sb.append(section("video", "96", "VP8/90000", mid));
    return sb.toString();
  }

  private String section(String kind, String payload, String codec, int mid) {
    return "m=" + kind + " 9 UDP/TLS/RTP/SAVPF " + payload + "\r\n"
        + "c=IN IP4 0.0.0.0\r\n"
        + "a=ice-ufrag:" + localUfrag + "\r\n"
        + "a=ice-pwd:" + randomToken(22) + "\r\n"
        + "a=mid:" + mid + "\r\n"
        + "a=sendrecv\r\n"
        + "a=rtpmap:" + payload + " " + codec + "\r\n";
  }

  private static String attribute(String sdp, String prefix) {
    for (String line : sdp.split("\r?\n")) if (line.startsWith(prefix)) return line.substring(prefix.length()).trim();
    return null;
  }

  private void announceRemoteTracks(String sdp) {
    MediaStream stream = new MediaStream();
    List<MediaStreamTrack> tracks = new ArrayList<>();
    if (sdp.contains("m=audio")) {
      AudioTrack t = new AudioTrack(PeerConnectionFactory.nextRemoteId("audio"));
      stream.audioTracks.add(t);
      tracks.add(t);
    }
    if (sdp.contains("m=video")) {
      VideoTrack t = new VideoTrack(PeerConnectionFactory.nextRemoteId("video"));
      stream.videoTracks.add(t);
      tracks.add(t);
    }
    for (MediaStreamTrack t : tracks) {
      RtpReceiver receiver = new RtpReceiver(t);
      observer.onAddTrack(receiver, new MediaStream[] {stream});
      observer.onTrack(new RtpTransceiver(receiver));
    }
  }

  /** Opens the host candidate's socket once and reports it as the only candidate. */
  private void gather() {
    if (socket != null || closed) return;
    try {
      socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
    } catch (Exception e) {
      observer.onIceConnectionChange(IceConnectionState.FAILED);
      return;
    }
    observer.onIceGatheringChange(IceGatheringState.GATHERING);
    observer.onIceCandidate(new IceCandidate("0", 0,
        "candidate:1 1 udp 2122260223 127.0.0.1 " + socket.getLocalPort() + " typ host"));
    observer.onIceGatheringChange(IceGatheringState.COMPLETE);
    Thread receiver = new Thread(this::receive, "webrtc-ice-recv");
    receiver.setDaemon(true);
    receiver.start();
    Thread checker = new Thread(this::check, "webrtc-ice-check");
    checker.setDaemon(true);
    checker.start();
  }

  /** Connectivity checks: "PING <their ufrag> <our ufrag>" to each remote candidate until a PONG comes back. */
  private void check() {
    // Checks repeat every 50 ms with no timeout, so FAILED or DISCONNECTED is never reported for
    // an unreachable peer, unlike the engine.
    boolean checking = false;
    while (!closed) {
      String theirs = remoteUfrag;
      if (!connected && theirs != null && !remoteAddresses.isEmpty()) {
        if (!checking) {
          checking = true;
          signaling.execute(() -> observer.onIceConnectionChange(IceConnectionState.CHECKING));
        }
        byte[] ping = ("PING " + theirs + " " + localUfrag).getBytes(StandardCharsets.UTF_8);
        for (SocketAddress a : remoteAddresses) {
          try { socket.send(new DatagramPacket(ping, ping.length, a)); } catch (Exception ignored) { }
        }
      }
      try { Thread.sleep(50); } catch (InterruptedException e) { return; }
    }
  }

  private void receive() {
    byte[] buf = new byte[256];
    while (!closed) {
      DatagramPacket p = new DatagramPacket(buf, buf.length);
      try { socket.receive(p); } catch (Exception e) { return; }
      String[] msg = new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8).split(" ");
      // Checks are plain text rather than STUN binding requests, and a datagram counts only if its
      // ufrags match the current local and remote pair.
      if (msg.length != 3 || !msg[1].equals(localUfrag) || !msg[2].equals(remoteUfrag)) continue;
      if (msg[0].equals("PING")) {
        byte[] pong = ("PONG " + msg[2] + " " + msg[1]).getBytes(StandardCharsets.UTF_8);
        try { socket.send(new DatagramPacket(pong, pong.length, p.getSocketAddress())); } catch (Exception ignored) { }
      } else if (msg[0].equals("PONG") && !connected) {
        connected = true;
        signaling.execute(() -> {
          if (closed) return;
          observer.onIceConnectionChange(IceConnectionState.CONNECTED);
          observer.onConnectionChange(PeerConnectionState.CONNECTED);
        });
      }
    }
  }

  private static String randomToken(int length) {
    String abc = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < length; i++) sb.append(abc.charAt(random.nextInt(abc.length())));
    return sb.toString();
  }
}
