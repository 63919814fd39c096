package com.wellalix.app.ui.settings;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.IntoSet;
import dagger.multibindings.StringKey;

/**
 * Supporting classes to bind ProfileShowcaseEditorViewModel into the Hilt view model map.
 */
public final class ProfileShowcaseEditorViewModel_HiltModules {
  private ProfileShowcaseEditorViewModel_HiltModules() {
  }

  @dagger.Module
  public static abstract class BindsModule {
    private BindsModule() {
    }

    /**
     * The string key has to equal the fully qualified class name; if the package or class name
     * changes, this literal must change with it.
     */
    @Binds
    @IntoMap
    @StringKey("com.wellalix.app.ui.settings.ProfileShowcaseEditorViewModel")
    public abstract ViewModel binds(ProfileShowcaseEditorViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoSet
    public static String provide() {
      // Must be identical to the map key above, since the set and the map are matched by this
      // name.
      return "com.wellalix.app.ui.settings.ProfileShowcaseEditorViewModel";
    }
  }
}
