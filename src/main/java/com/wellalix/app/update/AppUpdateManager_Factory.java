/*
 * Supplies AppUpdateManager through one shared factory that holds no state. Each get() calls the
 * no-argument constructor, so each call returns a new manager.
 */
package com.wellalix.app.update;

import dagger.internal.Factory;

public final class AppUpdateManager_Factory implements Factory<AppUpdateManager> {
  @Override
  public AppUpdateManager get() {
    return newInstance();
  }

  public static AppUpdateManager_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static AppUpdateManager newInstance() {
    return new AppUpdateManager();
  }

  /**
   * INSTANCE is created only when create() first loads this holder.
   */
  private static final class InstanceHolder {
    private static final AppUpdateManager_Factory INSTANCE = new AppUpdateManager_Factory();
  }
}
