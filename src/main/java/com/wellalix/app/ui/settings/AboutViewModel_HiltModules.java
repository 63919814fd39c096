package com.wellalix.app.ui.settings;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.IntoSet;
import dagger.multibindings.StringKey;

/**
 * Supporting classes to bind AboutViewModel into the Hilt view model map.
 */
public final class AboutViewModel_HiltModules {
  private AboutViewModel_HiltModules() {
  }

  @dagger.Module
  public static abstract class BindsModule {
    private BindsModule() {
    }

    /**
     * The key must match the view model's fully qualified class name; moving or renaming the class
     * without updating it breaks the map lookup.
     */
    @Binds
    @IntoMap
    @StringKey("com.wellalix.app.ui.settings.AboutViewModel")
    public abstract ViewModel binds(AboutViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    /**
     * Adds the same name as the map key above to a string set, so both literals must stay
     * identical.
     */
    @Provides
    @IntoSet
    public static String provide() {
      return "com.wellalix.app.ui.settings.AboutViewModel";
    }
  }
}
