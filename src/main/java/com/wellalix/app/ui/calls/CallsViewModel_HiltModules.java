package com.wellalix.app.ui.calls;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.IntoSet;
import dagger.multibindings.StringKey;

public final class CallsViewModel_HiltModules {
  private CallsViewModel_HiltModules() {
  }

  @dagger.Module
  public static abstract class BindsModule {
    private BindsModule() {
    }

    /**
     * Key is the fully qualified class name. It must stay identical to the string in KeyModule.
     */
    @Binds
    @IntoMap
    @StringKey("com.wellalix.app.ui.calls.CallsViewModel")
    public abstract ViewModel binds(CallsViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    /**
     * Adds this view model's name to the set of known keys.
     */
    @Provides
    @IntoSet
    public static String provide() {
      return "com.wellalix.app.ui.calls.CallsViewModel";
    }
  }
}
