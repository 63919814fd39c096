// Stands for the org.webrtc API of the WebRTC engine, whose native library cannot load on this JVM:
// the key/value constraints an offer or answer is created with (OfferToReceiveVideo is read).
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class MediaConstraints {
  public static class KeyValuePair {
    private final String key;
    private final String value;

    public KeyValuePair(String key, String value) {
      this.key = key;
      this.value = value;
    }

    public String getKey() { return key; }

    public String getValue() { return value; }
  }

  public final List<KeyValuePair> mandatory = new ArrayList<>();
  public final List<KeyValuePair> optional = new ArrayList<>();

  boolean wants(String key) {
    for (KeyValuePair p : mandatory) if (p.key.equals(key)) return "true".equals(p.value);
    return false;
  }
}
