/*
 * Injects the Firebase messaging service before its base onCreate runs. componentManager lazily
 * builds one ServiceComponentManager per instance behind a double-checked lock. generatedComponent
 * asks that manager for the component, and inject casts the component to the service's injector
 * and passes this instance in.
 */
package com.wellalix.app.notify;

import com.google.firebase.messaging.FirebaseMessagingService;
import dagger.hilt.android.internal.managers.ServiceComponentManager;
import dagger.hilt.internal.GeneratedComponentManagerHolder;
import dagger.hilt.internal.UnsafeCasts;

/**
 * What Hilt's processor would write for @AndroidEntryPoint QchatFirebaseMessagingService (no Hilt Gradle plugin
 * here): onCreate injects the service from a ServiceC built off the application's component.
 */
public abstract class Hilt_QchatFirebaseMessagingService extends FirebaseMessagingService implements GeneratedComponentManagerHolder {
  private volatile ServiceComponentManager componentManager;

  private final Object componentManagerLock = new Object();

  private boolean injected = false;

  @Override
  public void onCreate() {
    // Injection comes first, so fields are set before the base onCreate and any later callback
    // reads them.
    inject();
    super.onCreate();
  }

  @Override
  public final ServiceComponentManager componentManager() {
    if (componentManager == null) {
      synchronized (componentManagerLock) {
        // The second null check inside the lock stops two threads from each building a manager,
        // and the volatile field lets later readers see the stored one.
        if (componentManager == null) {
          componentManager = new ServiceComponentManager(this);
        }
      }
    }
    return componentManager;
  }

  @Override
  public final Object generatedComponent() {
    return componentManager().generatedComponent();
  }

  protected void inject() {
    if (!injected) {
      // The flag is set before the injector call, so any further call does nothing, even if the
      // first injection threw.
      injected = true;
      ((QchatFirebaseMessagingService_GeneratedInjector) generatedComponent())
          .injectQchatFirebaseMessagingService(UnsafeCasts.<QchatFirebaseMessagingService>unsafeCast(this));
    }
  }
}
