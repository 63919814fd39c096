/*
 * Singleton Dagger factory that yields the Boolean marker KeyModule contributes for
 * CallsViewModel.
 */
package com.wellalix.app.ui.calls;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class CallsViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static CallsViewModel_HiltModules_KeyModule_ProvideFactory create() {
    // Returns one shared instance, created when InstanceHolder is first loaded.
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    // Delegates to KeyModule.provide, which always returns true, so this null check always passes.
    return Preconditions.checkNotNullFromProvides(CallsViewModel_HiltModules.KeyModule.provide());
  }

  private static final class InstanceHolder {
    private static final CallsViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new CallsViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
