/*
 * Exposes KeyModule.provide() as a Factory<Boolean> that holds no state, so one shared instance is
 * enough. Both get() and the static provide() return the module's true value after a non-null
 * check.
 */
package com.wellalix.app.update;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ApkUpdateOfferViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static ApkUpdateOfferViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return Preconditions.checkNotNullFromProvides(ApkUpdateOfferViewModel_HiltModules.KeyModule.provide());
  }

  /**
   * INSTANCE is created only when create() first touches this holder class, through the JVM's
   * class initialization.
   */
  private static final class InstanceHolder {
    private static final ApkUpdateOfferViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new ApkUpdateOfferViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
