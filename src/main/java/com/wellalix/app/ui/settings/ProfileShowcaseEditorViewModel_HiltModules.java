/*
 * Makes ProfileShowcaseEditorViewModel known to Hilt's view model lookup. BindsModule puts the
 * constructed view model into the ViewModel map keyed by its class. KeyModule records that same
 * class in the key set, so the key and the binding must name the same class.
 */
package com.wellalix.app.ui.settings;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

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

    @Binds
    @IntoMap
    @LazyClassKey(ProfileShowcaseEditorViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(ProfileShowcaseEditorViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(ProfileShowcaseEditorViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      // Only the presence of this entry matters; the true value carries no other meaning.
      return true;
    }
  }
}
