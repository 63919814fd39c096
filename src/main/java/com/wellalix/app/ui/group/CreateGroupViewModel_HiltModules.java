/*
 * Registers CreateGroupViewModel with Hilt's view-model lookup in two parts. BindsModule puts the
 * injected instance, typed as ViewModel, into a map keyed by its class. KeyModule puts true under
 * the same class key in a key-set map, so the class is recognised as injectable.
 */
package com.wellalix.app.ui.group;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class CreateGroupViewModel_HiltModules {
  private CreateGroupViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(CreateGroupViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(CreateGroupViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(CreateGroupViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      return true;
    }
  }
}
