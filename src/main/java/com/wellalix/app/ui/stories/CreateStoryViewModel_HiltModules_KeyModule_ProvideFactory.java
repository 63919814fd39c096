package com.wellalix.app.ui.stories;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

/**
 * Holds no state, so create() returns one shared instance, built lazily by the holder class.
 */
public final class CreateStoryViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<String> {
  @Override
  public String get() {
    return provide();
  }

  public static CreateStoryViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static String provide() {
    // Throws if provide() ever yields null rather than placing null in the set.
    return Preconditions.checkNotNullFromProvides(CreateStoryViewModel_HiltModules.KeyModule.provide());
  }

  private static final class InstanceHolder {
    private static final CreateStoryViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new CreateStoryViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
