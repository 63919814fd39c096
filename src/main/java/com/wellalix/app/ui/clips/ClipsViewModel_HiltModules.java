/*
 * Makes ClipsViewModel findable through Hilt's ViewModel map. KeyModule contributes true under the
 * ClipsViewModel class key in the key-set map, and BindsModule binds the injected ClipsViewModel
 * as a ViewModel under the same key.
 */
package com.wellalix.app.ui.clips;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class ClipsViewModel_HiltModules {
  /**
   * Holder for the two modules; it cannot be instantiated.
   */
  private ClipsViewModel_HiltModules() {
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(ClipsViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      return true;
    }
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(ClipsViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(ClipsViewModel vm);
  }
}
