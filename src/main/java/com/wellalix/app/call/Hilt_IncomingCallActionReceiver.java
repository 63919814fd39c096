package com.wellalix.app.call;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import dagger.hilt.android.internal.managers.BroadcastReceiverComponentManager;
import dagger.hilt.internal.UnsafeCasts;

/**
 * What Hilt's processor would write for @AndroidEntryPoint IncomingCallActionReceiver (no Hilt
 * Gradle plugin here): onReceive injects the receiver from the application's component.
 */
public abstract class Hilt_IncomingCallActionReceiver extends BroadcastReceiver {
  private volatile boolean injected = false;

  private final Object injectedLock = new Object();

  @Override
  public void onReceive(Context context, Intent intent) {
    inject(context);
  }

  protected void inject(Context context) {
    if (!injected) {
      synchronized (injectedLock) {
        if (!injected) {
          ((IncomingCallActionReceiver_GeneratedInjector) BroadcastReceiverComponentManager.generatedComponent(context))
              .injectIncomingCallActionReceiver(UnsafeCasts.<IncomingCallActionReceiver>unsafeCast(this));
          injected = true;
        }
      }
    }
  }
}
