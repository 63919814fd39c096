package com.wellalix.app.ui.clips;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.IntoSet;
import dagger.multibindings.StringKey;

public final class ClipsViewModel_HiltModules {
  private ClipsViewModel_HiltModules() {
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoSet
    public static String provide() {
      // Must match the StringKey on binds below exactly, because the key set and ViewModel map are
      // paired by this string.
      return "com.wellalix.app.ui.clips.ClipsViewModel";
    }
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @StringKey("com.wellalix.app.ui.clips.ClipsViewModel")
    public abstract ViewModel binds(ClipsViewModel vm);
  }
}
