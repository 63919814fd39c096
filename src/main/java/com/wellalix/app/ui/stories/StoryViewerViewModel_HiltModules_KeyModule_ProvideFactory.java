package com.wellalix.app.ui.stories;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

/**
 * Stateless, so one instance is shared and created on the first call to create().
 */
public final class StoryViewerViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<String> {
  @Override
  public String get() {
    return provide();
  }

  public static StoryViewerViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static String provide() {
    // A null from provide() fails here with an exception instead of entering the set.
    return Preconditions.checkNotNullFromProvides(StoryViewerViewModel_HiltModules.KeyModule.provide());
  }

  private static final class InstanceHolder {
    private static final StoryViewerViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new StoryViewerViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
