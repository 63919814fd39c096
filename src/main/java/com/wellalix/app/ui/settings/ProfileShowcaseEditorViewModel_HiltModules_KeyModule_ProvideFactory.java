/*
 * Wraps KeyModule.provide as a Dagger Factory of Boolean for the ProfileShowcaseEditorViewModel
 * key set. The factory is stateless, so all callers of create share one instance.
 */
package com.wellalix.app.ui.settings;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ProfileShowcaseEditorViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static ProfileShowcaseEditorViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    // The null check on the provides result always passes, because provide returns a primitive
    // true that is boxed before the check.
    return Preconditions.checkNotNullFromProvides(ProfileShowcaseEditorViewModel_HiltModules.KeyModule.provide());
  }

  /**
   * The nested holder delays creating INSTANCE until create first touches it, and class
   * initialization makes that creation happen once.
   */
  private static final class InstanceHolder {
    private static final ProfileShowcaseEditorViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new ProfileShowcaseEditorViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
