/*
 * Supplies the boolean marker from ClipsViewModel_HiltModules.KeyModule as a Factory, sharing one
 * stateless instance.
 */
package com.wellalix.app.ui.clips;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ClipsViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static ClipsViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    // The primitive result is boxed for the not-null check, which cannot fail, and then unboxed,
    // so this always returns true.
    return Preconditions.checkNotNullFromProvides(ClipsViewModel_HiltModules.KeyModule.provide());
  }

  private static final class InstanceHolder {
    private static final ClipsViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new ClipsViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
