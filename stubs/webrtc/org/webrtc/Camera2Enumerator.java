// Stands for the org.webrtc API of the WebRTC engine, whose native library cannot load on this JVM:
// the device's cameras, read from the platform CameraManager; a capturer started on one reports
// itself started to its video source (the device's frames are not drawn here).
package org.webrtc;

import android.content.Context;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import java.util.Arrays;
import java.util.List;

/**
 * Lists camera ids and lens facing from the platform CameraManager; its capturers only record
 * their observer, report start and stop, and switch by cycling to the next id in the list.
 */
public class Camera2Enumerator {
  private final CameraManager cameraManager;

  public Camera2Enumerator(Context context) {
    cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
  }

  public String[] getDeviceNames() {
    try {
      return cameraManager == null ? new String[0] : cameraManager.getCameraIdList();
    } catch (Exception e) {
      return new String[0];
    }
  }

  public boolean isFrontFacing(String deviceName) {
    try {
      Integer facing = cameraManager.getCameraCharacteristics(deviceName).get(CameraCharacteristics.LENS_FACING);
      return facing != null && facing == CameraCharacteristics.LENS_FACING_FRONT;
    } catch (Exception e) {
      return false;
    }
  }

  public CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler) {
    return new CameraCapturer(this, deviceName);
  }

  private static final class CameraCapturer implements CameraVideoCapturer {
    private final Camera2Enumerator enumerator;
    private String deviceName;
    private CapturerObserver observer;
    private boolean started;

    CameraCapturer(Camera2Enumerator enumerator, String deviceName) {
      this.enumerator = enumerator;
      this.deviceName = deviceName;
    }

    @Override public void initialize(SurfaceTextureHelper helper, Context context, CapturerObserver observer) { this.observer = observer; }

    /**
     * Reports success at once without opening a camera or delivering frames, unlike the engine's
     * capturer, which opens the device.
     */
    @Override public void startCapture(int width, int height, int framerate) {
      started = true;
      if (observer != null) observer.onCapturerStarted(true);
    }

    @Override public void stopCapture() {
      if (started && observer != null) observer.onCapturerStopped();
      started = false;
    }

    @Override public void dispose() { stopCapture(); }

    @Override public void switchCamera(CameraSwitchHandler handler) {
      List<String> names = Arrays.asList(enumerator.getDeviceNames());
      if (names.size() < 2) {
        if (handler != null) handler.onCameraSwitchError("No camera to switch to");
        return;
      }
      deviceName = names.get((names.indexOf(deviceName) + 1) % names.size());
      if (handler != null) handler.onCameraSwitchDone(enumerator.isFrontFacing(deviceName));
    }
  }
}
