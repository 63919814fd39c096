/*
 * Exposes KeyModule.provide to Dagger as a Factory of Boolean. The factory holds no state, so
 * create always returns one shared instance.
 */
package com.wellalix.app.ui.settings;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class AboutViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static AboutViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    // provide returns a primitive true, which is boxed for the null check, so the check cannot
    // fail here.
    return Preconditions.checkNotNullFromProvides(AboutViewModel_HiltModules.KeyModule.provide());
  }

  /**
   * Holder idiom: INSTANCE is built the first time create reads it, and JVM class initialization
   * keeps that to a single construction.
   */
  private static final class InstanceHolder {
    private static final AboutViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new AboutViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
