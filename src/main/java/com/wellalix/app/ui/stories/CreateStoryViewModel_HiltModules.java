package com.wellalix.app.ui.stories;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.IntoSet;
import dagger.multibindings.StringKey;

/**
 * Supporting classes to bind CreateStoryViewModel into the Hilt view model map.
 */
public final class CreateStoryViewModel_HiltModules {
  private CreateStoryViewModel_HiltModules() {
  }

  @dagger.Module
  public static abstract class BindsModule {
    private BindsModule() {
    }

    /**
     * The string key must equal the fully qualified class name; moving the class to another
     * package without updating it breaks lookup.
     */
    @Binds
    @IntoMap
    @StringKey("com.wellalix.app.ui.stories.CreateStoryViewModel")
    public abstract ViewModel binds(CreateStoryViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoSet
    public static String provide() {
      // Must stay identical to the map key above, since both refer to the same view model by name.
      return "com.wellalix.app.ui.stories.CreateStoryViewModel";
    }
  }
}
