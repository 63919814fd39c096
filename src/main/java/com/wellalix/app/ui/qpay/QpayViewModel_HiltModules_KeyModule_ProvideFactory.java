/*
 * Exposes KeyModule.provide as a Factory of Boolean, shared through one instance that is created
 * lazily.
 */
package com.wellalix.app.ui.qpay;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class QpayViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static QpayViewModel_HiltModules_KeyModule_ProvideFactory create() {
    // The holder class is loaded on the first call, so the single instance is created once, only
    // when needed, without explicit locking.
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return Preconditions.checkNotNullFromProvides(QpayViewModel_HiltModules.KeyModule.provide());
  }

  private static final class InstanceHolder {
    private static final QpayViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new QpayViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
