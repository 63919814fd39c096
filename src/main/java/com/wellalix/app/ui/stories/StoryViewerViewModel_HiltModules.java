package com.wellalix.app.ui.stories;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.IntoSet;
import dagger.multibindings.StringKey;

/**
 * Supporting classes to bind StoryViewerViewModel into the Hilt view model map.
 */
public final class StoryViewerViewModel_HiltModules {
  private StoryViewerViewModel_HiltModules() {
  }

  @dagger.Module
  public static abstract class BindsModule {
    private BindsModule() {
    }

    /**
     * The key must be the exact fully qualified class name; renaming or moving the class without
     * editing it breaks the map lookup.
     */
    @Binds
    @IntoMap
    @StringKey("com.wellalix.app.ui.stories.StoryViewerViewModel")
    public abstract ViewModel binds(StoryViewerViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoSet
    public static String provide() {
      // Has to match the map key above exactly; change both together.
      return "com.wellalix.app.ui.stories.StoryViewerViewModel";
    }
  }
}
