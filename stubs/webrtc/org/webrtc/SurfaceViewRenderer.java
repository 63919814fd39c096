// Stands for the org.webrtc API of the WebRTC engine, whose native library cannot load on this JVM:
// the view a video track is drawn into.
package org.webrtc;

import android.content.Context;
import android.view.SurfaceView;

public class SurfaceViewRenderer extends SurfaceView implements VideoSink {
  private boolean initialized;
  private boolean mirror;

  public SurfaceViewRenderer(Context context) { super(context); }

  public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents) {
    if (initialized) throw new IllegalStateException("Already initialized");
    initialized = true;
  }

  public void release() { initialized = false; }

  public void setMirror(boolean mirror) { this.mirror = mirror; }

  public void setEnableHardwareScaler(boolean enabled) {}
}
