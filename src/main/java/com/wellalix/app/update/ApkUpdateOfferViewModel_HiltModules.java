/*
 * Registers ApkUpdateOfferViewModel with Hilt's view model map through two Dagger modules.
 * KeyModule adds the class to the key set, and BindsModule binds the view model as a ViewModel
 * under the same lazy class key.
 */
package com.wellalix.app.update;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class ApkUpdateOfferViewModel_HiltModules {
  private ApkUpdateOfferViewModel_HiltModules() {
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(ApkUpdateOfferViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      // The boolean value carries no meaning of its own; what matters is that the map entry exists
      // for this key.
      return true;
    }
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(ApkUpdateOfferViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(ApkUpdateOfferViewModel vm);
  }
}
