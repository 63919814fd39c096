package com.wellalix.app.ui.settings;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.IntoSet;
import dagger.multibindings.StringKey;

/**
 * Supporting classes to bind SessionsViewModel into the Hilt view model map.
 */
public final class SessionsViewModel_HiltModules {
  private SessionsViewModel_HiltModules() {
  }

  @dagger.Module
  public static abstract class BindsModule {
    private BindsModule() {
    }

    /**
     * This key has to match the fully qualified class name exactly; a rename or move that leaves
     * it stale breaks the map lookup.
     */
    @Binds
    @IntoMap
    @StringKey("com.wellalix.app.ui.settings.SessionsViewModel")
    public abstract ViewModel binds(SessionsViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoSet
    public static String provide() {
      // Must equal the map key string above; keep the two in step.
      return "com.wellalix.app.ui.settings.SessionsViewModel";
    }
  }
}
