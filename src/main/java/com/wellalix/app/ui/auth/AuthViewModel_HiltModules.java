package com.wellalix.app.ui.auth;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.IntoSet;
import dagger.multibindings.StringKey;

public final class AuthViewModel_HiltModules {
  private AuthViewModel_HiltModules() {
  }

  @dagger.Module
  public static abstract class BindsModule {
    private BindsModule() {
    }

    /**
     * The map key is the fully qualified class name. It must equal the string in KeyModule and the
     * class's real name, or lookup fails.
     */
    @Binds
    @IntoMap
    @StringKey("com.wellalix.app.ui.auth.AuthViewModel")
    public abstract ViewModel binds(AuthViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    /**
     * Puts the same name into the set of known view model keys.
     */
    @Provides
    @IntoSet
    public static String provide() {
      return "com.wellalix.app.ui.auth.AuthViewModel";
    }
  }
}
